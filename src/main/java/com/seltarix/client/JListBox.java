/*
 * A single-selection list that keeps its own copy of the items and replaces the whole model
 * whenever they change.
 */
package com.seltarix.client;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

class JListBox<T> extends JList<T> {
    
    private List<T> data = new ArrayList<>();
    
    public JListBox() {
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        putClientProperty("JList.style", "striped");
    }
    
    /**
     * The argument is copied, so later changes to the caller's list do not show; null throws
     * NullPointerException.
     */
    public void setData(List<T> data) {
        this.data = new ArrayList<>(data);
        DefaultListModel<T> model = new DefaultListModel<>();
        for (T item : data) {
            model.addElement(item);
        }
        setModel(model);
    }
    
    public void clear() {
        data.clear();
        setModel(new DefaultListModel<>());
    }
    
    /**
     * Returns a copy, so changing it leaves the list untouched.
     */
    public List<T> getData() {
        return new ArrayList<>(data);
    }
}
