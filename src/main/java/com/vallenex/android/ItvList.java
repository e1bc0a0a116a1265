package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.JSONSerializable;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This container extends ArrayList and provides additional functionality
 *
 */
public class ItvList<E extends CommonInfo> extends ArrayList<E> {

    private static final long serialVersionUID = 3835309256376248672L;
    private static final String TAG = ItvList.class.getSimpleName();
    private static final ItvObjectType[] DEFAULT_IGNORE_TYPES = new ItvObjectType[] {
        ItvObjectType.GENERIC
    };
    public static final ItvObjectType[] NO_IGNORE_TYPES = new ItvObjectType[] {};

    public ItvList() {
        super();
    }

    public ItvList(int capacity) {
        super(capacity);
    }

    public ItvList(Collection<? extends E> collection) {
        super(collection);
    }

    /**
     * A null array leaves the list empty.
     */
    public ItvList(E[] list) {
        if (list != null) {
            for (E obj : list) {
                this.add(obj);
            }

        }
    }

    /**
     * Parses a JSONArray whose elements are of type T into this list, skipping GENERIC objects.
     *
     * @param list JSONArray of JSON objects
     * @param class_ which type is expected to be parsed from JSONObjects in list
     */
    public <T extends E, CommonInfo> ItvList<E> parseFromJSONArray(JSONArray list,
            Class<T> class_) {
        return parseFromJSONArray(list, class_, DEFAULT_IGNORE_TYPES);
    }

    /**
     * Parses a JSONArray whose elements are of type T into this list.
     *
     * @param list JSONArray of JSON objects
     * @param class_ which type is expected to be parsed from JSONObjects in list
     * @param ignoreTypes browse objects' types which should be omitted
     */
    @SuppressWarnings("unchecked")
    public <T extends E, CommonInfo> ItvList<E> parseFromJSONArray(JSONArray list,
            Class<T> class_,
            ItvObjectType[] ignoreTypes) {

        try {
            ItvJSONParser<T> parser = ItvJSONParser.getInstance(class_);
            for (int i = 0; i < list.length(); i++) {
                try {
                    // A failure on one element is logged and only that element is skipped, so the
                    // loop continues with the next.
                    E element = (E) parser.toItvObject(list.getJSONObject(i));
                    ItvObjectType eType = element.getType();
                    boolean isGood = true;
                    // An empty ignore list keeps every element; the default list drops GENERIC
                    // ones.
                    for (int j = 0; j < ignoreTypes.length; j++) {
                        if (ignoreTypes[j] == eType) {
                            isGood = false;
                            break;
                        }
                    }

                    if (isGood) {
                        this.add(element);
                    }
                } catch (JSONException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (IllegalArgumentException e) {
                    ItvLog.e(TAG, e.toString());
                } catch (InvocationTargetException e) {
                    ItvLog.e(TAG, e.toString() + " " + class_.getSimpleName());
                }
            }
            parser.recycle();
        } catch (IllegalAccessException e) {
            ItvLog.e(TAG, e.toString());
        } catch (InstantiationException e) {
            ItvLog.e(TAG, e.toString());
        } catch (NoSuchMethodException e) {
            ItvLog.e(TAG, "failed to obtain a pareser for " + class_.getCanonicalName() +" " + e.toString());
        }

        return this;

    }

    /**
     * Parses a JSONArray into this list using lightweight objects.
     *
     * @param list JSONArray of JSON objects
     */
    public ItvList<E> parseFromJSONArray(JSONArray list) {
        return parseFromJSONArray(list, true);
    }

    /**
     * Parses a JSONArray into this list, each element's class chosen by its contentType.
     *
     * @param list JSONArray of JSON objects
     * @param browseOnly if true, parse lightweight objects
     */
    public ItvList<E> parseFromJSONArray(JSONArray list, boolean browseOnly) {
        // Unlike the typed overload, nothing is filtered out by type here; each element's class
        // comes from its own contentType.
        for (int i = 0; i < list.length(); i++) {
            try {
                E element = (E) ItvJSONParser.parse(list.getJSONObject(i), browseOnly);
                this.add(element);
            } catch (JSONException e) {
                ItvLog.e(TAG, e.toString());
            } catch (IllegalArgumentException e) {
                ItvLog.e(TAG, e.toString());
            } catch (InvocationTargetException e) {
                ItvLog.e(TAG, e.toString());
            } catch (NoSuchMethodException e) {
                ItvLog.e(TAG, e.toString());
            } catch (IllegalAccessException e) {
                ItvLog.e(TAG, e.toString());
            } catch (InstantiationException e) {
                ItvLog.e(TAG, e.toString());
            }
        }

        return this;
    }

    /**
     * Returns the index of the last matching element, not the first, because the loop does not
     * stop on a match.
     */
    public int indexOfUri(String inputUri) {
        int result = -1;
        for (int i = 0; i < this.size(); i++) {
            if (this.get(i).getUri().equals(inputUri)) {
                result = i;
            }
        }
        return result;
    }

    /**
     * Returns the first match. Every element's title must be non-null.
     */
    public CommonInfo getByTitle(String inputTitle) {
        for (int i = 0; i < this.size(); i++) {
            if (this.get(i).getTitle().equals(inputTitle)) {
                return this.get(i);
            }
        }
        return null;
    }

    /**
     * Transform ItvList containing elements which implement JSONSerializable into JSONArray
     * consisting of JSONObjects obtained from these elements with toJSON() method
     *
     * @throws JSONException if an element does not implement JSONSerializable
     */
    public JSONArray toJSONArray() throws JSONException {
        JSONArray result = new JSONArray();
        for (E obj : this) {
            if (obj instanceof JSONSerializable) {
                result.put(((JSONSerializable) obj).toJSON());
            } else {
                // The first element that cannot be serialized aborts the whole conversion, and no
                // partial array is returned.
                throw new JSONException(obj.getClass().getSimpleName() + " does not implement JSONSerializable");
            }
        }

        return result;
    }

    @Override
    public CommonInfo[] toArray() {

        int size = this.size();
        CommonInfo[] array = new CommonInfo[size];
        for (int index = 0; index < size; index++) {
            array[index] = this.get(index);
        }

        return array;
    }

    @SuppressWarnings("unchecked")
    public E[] toCastArray(Class<? extends E> class_) {

        // Every element must be an instance of class_, or storing it throws ArrayStoreException.
        E[] result = (E[]) Array.newInstance(class_, this.size());
        for (int index = 0; index < this.size(); index++) {
            result[index] = this.get(index);
        }

        return result;
    }

    /**
     * Insert given list into this collection.
     *
     * @param index - specify the position to insert at
     * @param list - list of objects
     * @param allowDuplicates - flag to indicate if duplicates are allowed
     */
    public void addAll(int index, ItvList<E> list, boolean allowDuplicates) {
        // Walking the source backwards while inserting at a fixed index keeps its order. Example:
        // [a, b] at 0 inserts b, then a before it, giving [a, b, ...]. Duplicates are judged by
        // equals, so items with an empty unique id never count as present.
        for (int i = list.size() - 1; i >= 0; i--) {
            E item = list.get(i);
            if (allowDuplicates || !this.contains(item)) {
                this.add(index, item);
            }
        }
    }

    public void addAll(ItvList<E> list, boolean allowDuplicates) {
        this.addAll(this.size(), list, allowDuplicates);
    }

    /**
     * Append to the end all objects of selected type from the given list.
     *
     * @param list - the source list
     * @param type - the objects of this type (one or multiple types) will be appended
     */
    public void addAll(ItvList<E> list, ItvObjectType... type) {
        // Called with no types, nothing is appended.
        for (E item : list) {
            boolean contains = false;
            for (ItvObjectType t : type) {
                if (t == item.getType()) {
                    contains = true;
                    break;
                }
            }
            if (contains) {
                this.add(item);
            }
        }
    }

    /**
     * Remove objects of selected types.
     *
     * @param type - the objects of this type (one or multiple types) will be removed
     */
    public void removeAllWithType(ItvObjectType... type) {
        Iterator<E> iterator = this.iterator();
        while (iterator.hasNext()) {
            E item = iterator.next();
            boolean contains = false;
            for (ItvObjectType t : type) {
                if (t == item.getType()) {
                    contains = true;
                    break;
                }
            }
            if (contains) {
                // Removing through the iterator avoids ConcurrentModificationException during
                // traversal.
                iterator.remove();
            }
        }
    }

    /**
     * Traverse all objects and append those of selected types to secondary list which is to be
     * returned.
     *
     *
     * @param type one or more ItvObjectType instances
     * @return list of objects with matching type
     */
    public ItvList<E> getAllWithType(ItvObjectType... type) {
        ItvList<E> result = new ItvList<>();
        for (E item : this) {
            // An item is added once per matching entry, so a type passed twice adds its items
            // twice.
            for (ItvObjectType t : type) {
                if (t == item.getType()) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    /**
     * Returns this list unchanged; no filtering is applied.
     */
    public ItvList<E> getAllNonRestricted() {
        // This is the same instance, not a copy; changes to the result change this list.
        return this;
    }

    /**
     * Inserts elements of the given list into this collection in sorted position.
     * <p>
     * Each item of the given list is compared to the members of this collection using the
     * provided comparator and inserted before the first member which is greater than it. Items
     * not smaller than any member are not added.
     *
     * @param list to add
     * @param comparator the comparator that will be used for comparison of objects
     * @return This collection is returned to allow chaining.
     */
    public ItvList<E> accumulate(List<E> list, Comparator<E> comparator) {

        for (E item : list) {
            // If this list is empty, nothing is added.
            for (E collectionItem : this) {
                if (comparator.compare(item, collectionItem) < 0) {
                    this.add(this.indexOf(collectionItem), item);
                    // Leaving the inner loop right after the insert is required: advancing this
                    // list's iterator after add would throw ConcurrentModificationException.
                    break;
                }
            }
        }
        return this;
    }
}
