/*
 * Defines the binder contract bound clients use to drive the terminal service, with four calls:
 * register and unregister a callback, replace the configuration and set the connection state. Stub
 * runs on the service side and decodes each incoming transaction into a call on the
 * implementation; Proxy runs on the client side and encodes the same calls into parcels. Each
 * proxy call writes the interface token and the arguments, blocks in transact and rethrows any
 * exception in the reply, so both sides must agree on descriptor, transaction codes and argument
 * order.
 */
package pl.net.cylator.eremiza.service.ipc;

public interface ITerminalService extends android.os.IInterface
{
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements pl.net.cylator.eremiza.service.ipc.ITerminalService
{
/**
 * Written first into each request by Proxy and checked by enforceInterface in onTransact; a
 * mismatch makes the call fail.
 */
private static final java.lang.String DESCRIPTOR = "pl.net.cylator.eremiza.service.ipc.ITerminalService";
/** Construct the stub and attach it to the interface. */
public Stub()
{
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an pl.net.cylator.eremiza.service.ipc.ITerminalService interface,
 * generating a proxy if needed.
 */
public static pl.net.cylator.eremiza.service.ipc.ITerminalService asInterface(android.os.IBinder obj)
{
if ((obj==null)) {
return null;
}
// In the same process the binder is the Stub itself, so calls go straight to it without parceling;
// otherwise they go through a Proxy.
android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof pl.net.cylator.eremiza.service.ipc.ITerminalService))) {
return ((pl.net.cylator.eremiza.service.ipc.ITerminalService)iin);
}
return new pl.net.cylator.eremiza.service.ipc.ITerminalService.Stub.Proxy(obj);
}
@Override public android.os.IBinder asBinder()
{
return this;
}
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
switch (code)
{
// Answers the framework's descriptor query for this binder.
case INTERFACE_TRANSACTION:
{
reply.writeString(DESCRIPTOR);
return true;
}
case TRANSACTION_registerCallback:
{
data.enforceInterface(DESCRIPTOR);
pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback _arg0;
// A null binder gives a null callback, which the service's registerCallback ignores.
_arg0 = pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback.Stub.asInterface(data.readStrongBinder());
this.registerCallback(_arg0);
reply.writeNoException();
return true;
}
case TRANSACTION_unregisterCallback:
{
data.enforceInterface(DESCRIPTOR);
pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback _arg0;
_arg0 = pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback.Stub.asInterface(data.readStrongBinder());
this.unregisterCallback(_arg0);
reply.writeNoException();
return true;
}
case TRANSACTION_configure:
{
data.enforceInterface(DESCRIPTOR);
pl.net.cylator.eremiza.service.ipc.ServiceConfiguration _arg0;
// A leading int marks presence: 0 means null, 1 means the ServiceConfiguration fields follow.
if ((0!=data.readInt())) {
_arg0 = pl.net.cylator.eremiza.service.ipc.ServiceConfiguration.CREATOR.createFromParcel(data);
}
else {
_arg0 = null;
}
this.configure(_arg0);
reply.writeNoException();
return true;
}
case TRANSACTION_setConnectionState:
{
data.enforceInterface(DESCRIPTOR);
boolean _arg0;
// A boolean travels as an int; any non-zero value reads as true.
_arg0 = (0!=data.readInt());
this.setConnectionState(_arg0);
reply.writeNoException();
return true;
}
default:
{
// Unknown codes fall through to Binder's default handling.
return super.onTransact(code, data, reply, flags);
}
}
}
private static class Proxy implements pl.net.cylator.eremiza.service.ipc.ITerminalService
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
@Override public void registerCallback(pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback cb) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
// Flag 0 makes the call synchronous, so the client waits until the service's method has returned.
mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
@Override public void unregisterCallback(pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback cb) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
@Override public void configure(pl.net.cylator.eremiza.service.ipc.ServiceConfiguration inConfig) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
// Writes the same presence marker that onTransact reads before the fields.
if ((inConfig!=null)) {
_data.writeInt(1);
inConfig.writeToParcel(_data, 0);
}
else {
_data.writeInt(0);
}
mRemote.transact(Stub.TRANSACTION_configure, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
@Override public void setConnectionState(boolean newState) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeInt(((newState)?(1):(0)));
mRemote.transact(Stub.TRANSACTION_setConnectionState, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
}
/**
 * Codes follow declaration order from FIRST_CALL_TRANSACTION, so both processes must use the same
 * definition of this interface.
 */
static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
static final int TRANSACTION_configure = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
static final int TRANSACTION_setConnectionState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
}
public void registerCallback(pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback cb) throws android.os.RemoteException;
public void unregisterCallback(pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback cb) throws android.os.RemoteException;
public void configure(pl.net.cylator.eremiza.service.ipc.ServiceConfiguration inConfig) throws android.os.RemoteException;
public void setConnectionState(boolean newState) throws android.os.RemoteException;
}
