/*
 * Empty subclass that gives EntryActivity the WXEntryActivity name in this package.
 */
package com.obvenor.mikus.wxapi;

public class WXEntryActivity extends EntryActivity {
}
