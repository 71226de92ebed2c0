package com.dravolor.utils;

/**
 * The older package's name for {@link com.dravolor.util.LogUtils}.
 */
public class LogUtils extends com.dravolor.util.LogUtils {
}
