// Replaces the realtime database server in process: each reference is a node of the one tree.
// Listeners hear of their node's new children at once, on the caller's thread.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class DatabaseReference {
    /** The database's key order: whole numbers first, by value, then the other keys as strings. */
    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long x = number(a);
            Long y = number(b);
            if (x != null && y != null && !x.equals(y)) {
                return x.compareTo(y);
            }
            if ((x == null) != (y == null)) {
                return x != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private final DatabaseReference parent;
    private final String key;
    private final TreeMap<String, DatabaseReference> children = new TreeMap<>(KEY_ORDER);
    private final List<ChildEventListener> listeners = new ArrayList<>();
    private Object value;

    DatabaseReference(DatabaseReference parent, String key) {
        this.parent = parent;
        this.key = key;
    }

    private static Long number(String key) {
        try {
            return Long.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public DatabaseReference child(String pathString) {
        DatabaseReference child = children.get(pathString);
        if (child == null) {
            child = new DatabaseReference(this, pathString);
            children.put(pathString, child);
        }
        return child;
    }

    public void setValue(Object value) {
        Object old = this.value;
        this.value = value;
        parent.children.put(key, this);
        for (ChildEventListener listener : new ArrayList<>(parent.listeners)) {
            if (old == null) {
                listener.onChildAdded(new DataSnapshot(key, value), parent.children.lowerKey(key));
            }
        }
    }

    /** Deletes this node and all below it; a listener on it is dropped with it. */
    public void removeValue() {
        children.clear();
        value = null;
        if (parent != null) {
            parent.children.remove(key, this);
        }
    }

    /** Hands this node's value to the handler and keeps the value it returns, unless it aborts. */
    public void runTransaction(Transaction.Handler handler) {
        Transaction.Result result = handler.doTransaction(new MutableData(value));
        if (result.data != null) {
            setValue(result.data.getValue());
        }
        handler.onComplete(null, result.data != null, new DataSnapshot(key, value));
    }

    /** Tells the listener of each child that has a value now, in key order, then of each new one. */
    public void addChildEventListener(ChildEventListener listener) {
        listeners.add(listener);
        for (DatabaseReference child : new ArrayList<>(children.values())) {
            // a child removed by an earlier callback is not told
            if (child.value != null && children.get(child.key) == child) {
                listener.onChildAdded(new DataSnapshot(child.key, child.value), children.lowerKey(child.key));
            }
        }
    }
}
