/*
 * Stand-in for the WeChat open SDK's WXWebpageObject (com.tencent.mm.sdk.modelmsg), which no
 * package registry we reach serves. A plain holder of the shared page's address.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {

    public String webpageUrl;
}
