/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.zalvidor.shentu.yqwb.manager;

public class ListViewManager {
}
