/*
 * Turns playback error codes and HTTP statuses into user-facing messages, and tells which codes
 * call for a decoder fallback.
 */
package com.galnelix.marcomovie;

final class PlaybackFailure {
    static boolean decoderFallback(int error){return error==4001||error==4002||error==4003||error==4004||error==4005||error==5001||error==5002;}

    /**
     * HTTP 401/403 and 404/410 are checked before the code ranges. For example, code 2001 with
     * HTTP 404 gets the 404/410 message.
     */
    static String message(int code,int http){if(http==403||http==401)return "服务拒绝访问。可能是登录、权限或临时链接失效，请刷新线路或检查账号。";if(http==410||http==404)return "播放链接已失效或内容不存在，请刷新线路。";if(code>=2000&&code<3000)return "媒体连接失败。请检查网络或刷新线路重试。";if(code>=3000&&code<4000)return "返回的数据无法识别为可播放媒体，请尝试其他线路。";if(code>=4000&&code<5000)return "当前设备与解码组件无法处理这段媒体。可尝试其他编码或较低清晰度的版本。";if(code>=5000&&code<6000)return "音频解码或输出失败。请尝试其他音轨或播放器。";if(code>=6000&&code<7000)return "内容授权不可用，请检查服务授权与设备支持。";return "播放失败，请刷新重试或选择其他线路。";}

}
