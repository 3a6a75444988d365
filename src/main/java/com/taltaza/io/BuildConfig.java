package com.taltaza.io;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.taltaza.io.northwind";
  public static final String BUILD_TYPE = "northwind";
  public static final String FLAVOR = "northwind";
  public static final String VERSION_NAME = "1.78";
  public static final int VERSION_CODE = 2012221432;
  public static final boolean loginRedirectToSSO = false;
  public static final boolean clientHasSSO = false;
}
