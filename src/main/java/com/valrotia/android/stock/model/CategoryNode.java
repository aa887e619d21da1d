/*
 * Represents one node of a category tree, holding its children, a parent link, a level, a code and
 * two names. addChild only appends to the list, so callers must set each child's parent and level
 * themselves. Nodes sort numerically by code, and getDisplayName chooses which of the two names to
 * show.
 */
package com.valrotia.android.stock.model;

import com.valrotia.android.stock.BrokerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CategoryNode implements Comparable<CategoryNode>
{
  private List<CategoryNode> children;
  private int level;
  private CategoryNode parent;
  private String description;
  private String code;
  private String name;
  private String localizedName;
  
  
  public CategoryNode()
  {
    children = new ArrayList<CategoryNode>();
  }
  
  
  public void addChild(CategoryNode child)
  {
    children.add(child);
  }
  
  
  /**
   * Parses both codes as integers, so "010" sorts after "9" (10 > 9) and "007" equals "7"; a null
   * or non-numeric code throws NumberFormatException.
   */
  @Override
  public int compareTo(CategoryNode another)
  {
    if (Integer.parseInt(code) == Integer.parseInt(another.getCode()))
      return 0;
    else if (Integer.parseInt(code) > Integer.parseInt(another.getCode()))
      return 1;
    else
      return -1;
  }
  
  
  public List<CategoryNode> getChildren()
  {
    return children;
  }


  public int getLevel()
  {
    return level;
  }

  
  public String getDescription()
  {
    return description;
  }

  
  public CategoryNode getParent()
  {
    return parent;
  }

  
  public String getCode()
  {
    return code;
  }
  
  
  public String getName()
  {
    return name;
  }
  
  
  /**
   * Returns the localized name only when BrokerConfig.tradeOptions enables localization, the
   * locale equals Locale.SIMPLIFIED_CHINESE (zh_CN, so a plain zh locale does not match) and a
   * localized name is set; otherwise it returns name.
   */
  public String getDisplayName(Locale locale)
  {
    if (BrokerConfig.tradeOptions.isEnableLocalization())
    {
      if (locale.equals(Locale.SIMPLIFIED_CHINESE) && (getLocalizedName() != null))
        return localizedName;
      else
        return name;
    }
    else
      return name;
  }
  
  
  public String getLocalizedName()
  {
    return localizedName;
  }
  
  
  public void setLevel(int level)
  {
    this.level = level;
  }
  
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  
  public void setParent(CategoryNode parent)
  {
    this.parent = parent;
  }


  @Override
  public String toString() 
  {
    return name;
  }


  public void setCode(String code)
  {
    this.code = code;
  }
  
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  
  public void setLocalizedName(String localizedName)
  {
    this.localizedName = localizedName;
  }
}
