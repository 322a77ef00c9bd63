/*
 * Adds nothing to EntryActivity and exists under the class name the WeChat SDK targets.
 */
package com.obvenor.miku.wxapi;

public class WXEntryActivity extends EntryActivity {
}
