package com.dalrenia.forum;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalrenia.forum";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.1.5";
  public static final int VERSION_CODE = 17;
  public static final String DEFAULT_BASE_URL = "https://api.qjwforum.example/";
}
