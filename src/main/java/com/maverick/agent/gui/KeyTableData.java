/*
 * Holds the KeyRow list that the key table displays. addRow links each added row back to this
 * container, and getRows gives a read-only view.
 */
package com.maverick.agent.gui;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class KeyTableData {
  
  private List<KeyRow> rows = new LinkedList<>();
  
  public KeyTableData() {} 
  
  public boolean addRow(KeyRow row) {
    
    boolean added = rows.add(row);
    
    if (added)
      row.setTableData(this);
    
    return added;
  }
  
  public void removeAll() {
    rows.clear();
  }
  
  public List getRows() {
    return Collections.unmodifiableList(rows);
  }
  
}
