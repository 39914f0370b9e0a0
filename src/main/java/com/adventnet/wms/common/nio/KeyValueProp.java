package com.adventnet.wms.common.nio;

/**
 * A name and its value, such as one header of the list handed to
 * {@link HttpRequest#addHeader(java.util.ArrayList)}.
 */
public class KeyValueProp {
  private String name = null;
  private String value = null;

  /**
   * Neither name nor value is checked; either may be null.
   */
  public KeyValueProp(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
