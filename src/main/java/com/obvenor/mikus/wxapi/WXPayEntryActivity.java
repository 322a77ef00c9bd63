/*
 * Reuses EntryActivity as-is under the WXPayEntryActivity class name.
 */
package com.obvenor.mikus.wxapi;

public class WXPayEntryActivity extends EntryActivity {}
