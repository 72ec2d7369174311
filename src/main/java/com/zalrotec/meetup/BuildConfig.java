package com.zalrotec.meetup;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalrotec.meetup.danskeinvest";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zalrotec";
  public static final int VERSION_CODE = 400;
  public static final String VERSION_NAME = "2.5.9";
  public static final String SERVICE_BASE_URL = "http://service.example/";
  public static final int APPLICATION_IDENTIFIER = 12;
  public static final String DISCLAIMER_TEXT_LINK = "http://app.example/data-information-v1/";
  public static final String FORMAT_TIME = "HH:mm";
  public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
}
