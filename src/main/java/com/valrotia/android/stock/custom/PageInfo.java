/*
 * Mutable record of a page's name, page index and start and end indices; the indices start at -1
 * and the name at null until set.
 */
package com.valrotia.android.stock.custom;

public class PageInfo {
  private String  name = null;
  private int     startIndex = -1;
  private int     endIndex = -1;
  private int     pageIndex = -1;
  
  public String getName() {
    return name;
  }
  
  public int getPageIndex() {
    return pageIndex;
  }
  
  public int getStartIndex() {
    return startIndex;
  }
  
  public int getEndIndex() {
    return endIndex;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public void setPageIndex(int pageIndex) {
    this.pageIndex = pageIndex;
  }

  public void setStartIndex(int startIndex) {
    this.startIndex = startIndex;
  }

  public void setEndIndex(int endIndex) {
    this.endIndex = endIndex;
  }
}
