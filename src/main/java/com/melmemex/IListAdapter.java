/*
 * Contract for adapters over a list of T: read all data or one item by position, replace, append,
 * insert, update, remove, clear, and announce changes.
 */
package com.melmemex;

import java.util.List;

/**
 * ========================================
 * 名称: IList适配器
 * ========================================
 */

public interface IListAdapter<T> {

    List<T> getData();

    T getItem(int position);

    void setData(List<T> data);

    void addData(List<T> data);

    void addItem(T model);

    void updateItem(int position, T model);

    void addItem(int position, T model);

    void removeItem(int position);

    void clear();

    void notifyDataChanged();
}
