/*
 * Wraps a generic list under the field name lists and exposes it through getLists.
 */
package com.melmemex.http;

import java.util.List;

public class ListEntity<T> {

    private List<T> lists;

    public List<T> getLists() {
        return lists;
    }
}
