/*
 * Stand-in for the WeChat open SDK's WXMediaMessage (com.tencent.mm.sdk.modelmsg), which no
 * package registry we reach serves. A plain holder of the message the app builds.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    public WXWebpageObject mediaObject;

    public String title;

    public byte[] thumbData;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
