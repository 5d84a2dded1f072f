/*
 * Stores listeners as a flat array of (Class, listener) pairs. add and remove build a new array
 * under the instance lock instead of changing the old one, so an array already handed out does not
 * change. getListeners counts and copies the matching entries in reverse, so the newest comes
 * first. Custom serialization writes only Serializable listeners, each preceded by its type, then
 * a null marker; readObject uses that marker to rebuild the pairs.
 */
package pl.net.cylator.eremiza.framework;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public class EventListenerList implements Serializable {
	private static final long serialVersionUID = -1794807300727759687L;
	/**
	 * Even slots hold the Class and odd slots hold the listener, so the length is twice the
	 * listener count. The field is transient because writeObject and readObject handle it.
	 */
	protected transient Object[] listenerList = new Object[0];
	
	public synchronized <T extends EventListener> void add(Class<T> type, T l) {
	    // A null listener is ignored, so add never stores a null listener slot.
	    if (l == null) 
	        return;
	
	    // For example, a length-4 array (two listeners) becomes length 6, with the new pair at
	    // indices 4 and 5.
	    Object[] newListenerList = new Object[listenerList.length + 2];
	    System.arraycopy(listenerList, 0, newListenerList, 0, listenerList.length);
	
	    newListenerList[listenerList.length] = type;
	    newListenerList[listenerList.length + 1] = l;
	
	    listenerList = newListenerList;
	}
	
	public synchronized <T extends EventListener> void remove(Class<T> type, T l)  {
	    if (l == null) 
	        return;
	
	    // Looking from the end of the list to the
	    // beginning, find the first element of the 
	    // list that matches both the Class and the 
	    // Listener (is a particular instance of the class).
	    int stop = -1;
	    for (int i = listenerList.length - 1; i > 0; i -= 2)
	       if (type == listenerList[i - 1]  &&  l.equals( listenerList[i] ) ) {
	           stop = i - 1;
	           break;
	       }
	
	    // stop is the index of the matching Class slot; -1 means no match, and the array is left
	    // as it is.
	    if (stop >= 0) {
	       Object[] newListenerList = new Object[listenerList.length - 2];
	       // Joins the slots before the pair with those after it; removing the pair at 2–3 of a
	       // length-6 array copies 0–1, then moves 4–5 into 2–3.
	       System.arraycopy(listenerList, 0, newListenerList, 0, stop);
	
	       System.arraycopy(listenerList, stop + 2, newListenerList, stop, 
	               listenerList.length - stop - 2);
	
	       listenerList = newListenerList;
	    }
	}
	
	/**
	 * Synchronized like add and remove, so the count and the copy come from the same array.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends EventListener> T[] getListeners(Class<T> type) {
	    // Types are compared by identity, so listeners added under a subclass are not returned for
	    // its superclass.
	    int count = getListenerCount(type);
		T[] result = (T[]) Array.newInstance(type, count);
	    
	    if (count > 0) {
	        
	        int lengthCopied = 0;
	        // The scan stops as soon as count matches are copied, so it never reads beyond the
	        // last match.
	        for (int i = 0; lengthCopied < result.length; i += 2) {
	            if (listenerList[i] == type) {
	                // Filling from the end reverses the order, so the most recently added matching
	                // listener lands at index 0.
	                result[result.length - 1 - lengthCopied] = (T) listenerList[i + 1]; 
	                lengthCopied ++;
	            }
	        }
	    }
	    return result;
	}
	
	public String toString() {
	    String s = "EventListenerList: " + getListenerCount() + " listeners:";
	    for (int i = 0; i < listenerList.length; i += 2)
	        s += " type " + ((Class<?>) listenerList[i]).getName() + 
	            " listener " + listenerList[i + 1].toString();
	    return s;
	}
	
	/**
	 * Returns the internal array itself, not a copy, so writing into it changes this list's
	 * contents.
	 */
	public Object[] getListenerList() {
	    return listenerList;
	}
	
	public int getListenerCount(Class<?> type) {
	    int count = 0;  
	    for (int i = 0; i < listenerList.length; i += 2)
	       if (listenerList[i] == type) 
	           count++;
	    return count;
	}
	
	public int getListenerCount() {
	    // Each listener occupies two slots (type and instance).
	    return listenerList.length >> 1;
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
       oos.defaultWriteObject();
       // Listeners that are null or not Serializable are skipped, so they are missing after
       // deserialization.
       for (int i = 0; i < listenerList.length; i += 2)
       {
           Object listener = listenerList[i + 1];
           if (listener != null && 
               listener instanceof Serializable)
           {
               oos.writeObject(listenerList[i]);
               oos.writeObject(listener);
           }
       }
       // The null marks the end of the pairs for readObject.
       oos.writeObject(null);
	}
	
	private void readObject(ObjectInputStream ois) 
	    throws IOException, ClassNotFoundException
	{
	    ois.defaultReadObject();
	    List<Object> list = new ArrayList<>();
	    // Each non-null object read is a Class and is followed by its listener, which restores the
	    // flat pair layout.
	    for(Object k = ois.readObject(); k != null; k = ois.readObject())
	    {
	        list.add(k);
	        list.add(ois.readObject());
	    }
	    listenerList = list.toArray();
	}	
}
