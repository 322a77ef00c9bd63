/*
 * Pay-result entry point that inherits all handling from EntryActivity unchanged.
 */
package com.obvenor.miku.wxapi;

public class WXPayEntryActivity extends EntryActivity {}
