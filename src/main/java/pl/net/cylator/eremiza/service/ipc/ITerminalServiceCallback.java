/*
 * Defines the binder contract the service uses to push a SyncMessage to a bound client through one
 * call, handleNewSyncMessage. The client implements Stub and passes it to registerCallback; the
 * service receives it as an interface, which is a Proxy when the client lives in another process.
 * The message is parceled with a presence marker so that null can be sent.
 */
package pl.net.cylator.eremiza.service.ipc;

public interface ITerminalServiceCallback extends android.os.IInterface
{
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback
{
/**
 * Must match on both sides, since enforceInterface rejects a request carrying another token.
 */
private static final java.lang.String DESCRIPTOR = "pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback";
/** Construct the stub and attach it to the interface. */
public Stub()
{
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback interface,
 * generating a proxy if needed.
 */
public static pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback asInterface(android.os.IBinder obj)
{
if ((obj==null)) {
return null;
}
// A callback from the same process is used directly, without parceling the message.
android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback))) {
return ((pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback)iin);
}
return new pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback.Stub.Proxy(obj);
}
@Override public android.os.IBinder asBinder()
{
return this;
}
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
switch (code)
{
case INTERFACE_TRANSACTION:
{
reply.writeString(DESCRIPTOR);
return true;
}
case TRANSACTION_handleNewSyncMessage:
{
data.enforceInterface(DESCRIPTOR);
pl.net.cylator.eremiza.model.SyncMessage _arg0;
// 0 means a null message; 1 means SyncMessage fields follow, read by its CREATOR.
if ((0!=data.readInt())) {
_arg0 = pl.net.cylator.eremiza.model.SyncMessage.CREATOR.createFromParcel(data);
}
else {
_arg0 = null;
}
this.handleNewSyncMessage(_arg0);
reply.writeNoException();
return true;
}
default:
{
return super.onTransact(code, data, reply, flags);
}
}
}
private static class Proxy implements pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback
{
private android.os.IBinder mRemote;
Proxy(android.os.IBinder remote)
{
mRemote = remote;
}
@Override public android.os.IBinder asBinder()
{
return mRemote;
}
public java.lang.String getInterfaceDescriptor()
{
return DESCRIPTOR;
}
@Override public void handleNewSyncMessage(pl.net.cylator.eremiza.model.SyncMessage syncMessage) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
// Mirrors the presence marker read in onTransact.
if ((syncMessage!=null)) {
_data.writeInt(1);
syncMessage.writeToParcel(_data, 0);
}
else {
_data.writeInt(0);
}
// Synchronous, so the service thread making the call waits until the client has handled the
// message.
mRemote.transact(Stub.TRANSACTION_handleNewSyncMessage, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
}
static final int TRANSACTION_handleNewSyncMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
}
public void handleNewSyncMessage(pl.net.cylator.eremiza.model.SyncMessage syncMessage) throws android.os.RemoteException;
}
