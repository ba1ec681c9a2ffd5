/*
 * Matches a CoreBean by name and optional filters: returns 0 when the product, location and plan
 * type match wherever they are set (-1 or null means any) and the upper-cased name matches,
 * otherwise -1.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.Util;

public class BeanNameComparable implements Comparable<Object>
{
  protected int product;
  protected String location;
  protected String planType;
  protected String name;

  public BeanNameComparable( int product, String location, String planType, String name )
  {
    this.product = product;
    this.location = location;
    this.planType = planType;
    // The name must be non-null; it is upper-cased once so it can be checked against getUpperName.
    this.name = name.toUpperCase();
  }

  @Override
  public int compareTo( Object o )
  {
    if( !( o instanceof CoreBean ) )
      return -1;
    CoreBean bean = ( CoreBean ) o;
    if( product != -1 && product != bean.getProductID() )
      return -1;
    if( location != null && !Util.compare( location, bean.getLocation(), true ) )
      return -1;
    if( planType != null && !Util.compare( planType, bean.getPlanType(), true ) )
      return -1;
    if( !Util.compare( name, bean.getUpperName(), false ) )
      return -1;
    return 0;
  }
}
