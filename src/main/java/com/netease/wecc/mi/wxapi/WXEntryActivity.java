/*
 * Declares an activity in the wxapi package that inherits all behaviour from WXEntry unchanged.
 */
package com.netease.wecc.mi.wxapi;

import com.netease.ntsharesdk.platform.WXEntry;

public class WXEntryActivity extends WXEntry {

}
