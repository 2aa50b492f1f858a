/*
 * Stand-in for the WeChat open SDK's SendMessageToWX (com.tencent.mm.sdk.modelmsg), which no
 * package registry we reach serves. A plain holder of the request the app builds.
 */
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {

    public static class Req {

        public static final int WXSceneTimeline = 1;

        public String transaction;

        public WXMediaMessage message;

        public int scene;
    }
}
