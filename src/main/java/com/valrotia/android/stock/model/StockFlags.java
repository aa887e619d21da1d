/*
 * Holds two independent flags, selected and checked, and a label for one item; all three are plain
 * fields with no checks, and both flags start false.
 */
package com.valrotia.android.stock.model;

public class StockFlags 
{
  private boolean selected;
  private boolean checked;
  private String label;
  
  
  public String getLabel()
  {
    return label;
  }

  
  public boolean isSelected()
  {
    return selected;
  }

  
  public boolean isChecked()
  {
    return checked;
  }


  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }


  public void setChecked(boolean checked)
  {
    this.checked = checked;
  }
  
  
  public void setLabel(String label)
  {
    this.label = label;
  }
}
