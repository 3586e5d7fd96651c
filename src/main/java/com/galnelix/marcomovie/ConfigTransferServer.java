/*
 * Runs a short-lived HTTP endpoint on a local port whose path carries a random 128-bit hex token,
 * so a phone on the same LAN can hand a configuration URL to the importer or exchange JSON with
 * the sync handler. A daemon listener thread accepts sockets and passes each to at most two
 * request threads. serve checks peer, path, expiry and Host, then shows a form on GET, imports a
 * posted address, or delegates to serveSync. The importing flag keeps imports and syncs from
 * overlapping, and applied allows one successful import. close stops everything and also makes the
 * session count as expired.
 */
package com.galnelix.marcomovie;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class ConfigTransferServer implements Closeable {
    /**
     * Compared with Content-Length before the buffer is allocated: 8 * 1024 * 1024 = 8388608
     * bytes.
     */
    static final int MAX_SYNC_BYTES = 8 * 1024 * 1024;
    interface Importer { void apply(String address) throws Exception; }
    interface SyncHandler { String sync(String remoteJson) throws Exception; }
    /**
     * path is "/configure/" plus 32 hex digits; a request must match it exactly, or it plus
     * "/sync", so the token carried by the QR address is what grants access.
     */
    final ServerSocket socket; final Importer importer; final SyncHandler syncHandler; final String path;
    /**
     * expires is a System.nanoTime deadline; closed is volatile because the listener, request
     * threads and close all read it.
     */
    final long expires; volatile boolean closed;
    /**
     * importing is a try-lock shared by the import and both sync directions; applied stays true
     * after the first successful import and refuses later ones.
     */
    final AtomicBoolean importing=new AtomicBoolean(),applied=new AtomicBoolean();
    /**
     * Zero core threads and a SynchronousQueue mean nothing waits in a queue: a third concurrent
     * connection makes execute throw, and idle threads end after 10 seconds.
     */
    final ThreadPoolExecutor requests=new ThreadPoolExecutor(0,2,10,TimeUnit.SECONDS,new SynchronousQueue<Runnable>(),
        task -> { Thread t=new Thread(task,"movie-config-request"); t.setDaemon(true); return t; });

    ConfigTransferServer(Importer importer) throws IOException { this(importer,null); }
    /**
     * Five-minute session on every local interface with a system-chosen port.
     */
    ConfigTransferServer(Importer importer,SyncHandler syncHandler) throws IOException { this(importer,syncHandler,TimeUnit.MINUTES.toMillis(5),new InetSocketAddress("0.0.0.0",0)); }
    ConfigTransferServer(Importer importer, long timeoutMillis, InetSocketAddress bind) throws IOException { this(importer,null,timeoutMillis,bind); }
    ConfigTransferServer(Importer importer,SyncHandler syncHandler,long timeoutMillis,InetSocketAddress bind) throws IOException {
        this.importer=importer;this.syncHandler=syncHandler; expires=System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        byte[] token=new byte[16]; new SecureRandom().nextBytes(token); StringBuilder hex=new StringBuilder();
        // Masking with 255 keeps negative bytes to two digits, e.g. -1 formats as "ff", giving 32
        // characters for 16 bytes.
        for(byte b:token) hex.append(String.format(Locale.ROOT,"%02x",b&255)); path="/configure/"+hex;
        socket=new ServerSocket(); socket.bind(bind);
        Thread listener=new Thread(() -> {
            // accept blocks until a client connects or close shuts the socket; an IOException
            // while still open closes the server, which ends the loop.
            while(!closed){ try{ Socket client=socket.accept(); try{ requests.execute(() -> serve(client)); }catch(RejectedExecutionException ex){ client.close(); } }catch(IOException ex){ if(!closed) close(); } }
        }, "movie-config-listener"); listener.setDaemon(true); listener.start();
    }
    /**
     * host must be the text the phone will later send as its Host header, or serve answers 403.
     */
    String address(String host){ return "http://"+host+":"+socket.getLocalPort()+path; }
    boolean expired(){ return closed || System.nanoTime()>=expires; }
    static boolean isAllowedLanPeer(InetAddress peer){
        if(peer==null) return false;
        if(peer.isSiteLocalAddress()||peer.isLoopbackAddress()||peer.isLinkLocalAddress()) return true;
        // Also accept the shared address space 100.64.0.0/10
        byte[] raw=peer.getAddress(); return raw!=null&&raw.length==4&&(raw[0]&255)==100&&(raw[1]&255)>=64&&(raw[1]&255)<=127;
    }

    /**
     * One request per connection; the socket is closed on return, and any failure outside the
     * inner handlers, including line or header limits, ends it with no reply.
     */
    void serve(Socket client){
        try(Socket c=client){
            // The 20-second read timeout stops a silent client from holding one of the two request
            // threads.
            c.setSoTimeout(20000); InputStream in=c.getInputStream(); OutputStream out=c.getOutputStream();
            if(!isAllowedLanPeer(c.getInetAddress())){reply(out,403,"text/plain","仅允许局域网连接");return;}
            // A request line that doesn't split into exactly three parts closes the connection
            // without an answer.
            String[] request=line(in,4096).split(" "); if(request.length!=3)return;
            Map<String,String> headers=new HashMap<>(); int total=0; for(;;){
                // Header text is capped at 16384 characters in total on top of 4096 bytes per
                // line; names are lowercased and a repeated header keeps its last value.
                String row=line(in,4096); total+=row.length(); if(total>16384)throw new IOException("Header limit");
                if(row.isEmpty())break; int i=row.indexOf(':'); if(i>0) headers.put(row.substring(0,i).trim().toLowerCase(Locale.ROOT),row.substring(i+1).trim());
            }
            String requestPath=request[1];
            int q=requestPath.indexOf('?');if(q>=0){requestPath=requestPath.substring(0,q);}
            boolean syncPath=syncHandler!=null&&requestPath.equals(path+"/sync");
            // The path is checked before expiry, so only a request with the right token can learn
            // that the session ended.
            if(!requestPath.equals(path)&&!syncPath){reply(out,404,"text/plain","页面不存在");return;} if(expired()){reply(out,410,"text/plain","二维码已过期，请在设备上重新打开");return;}
            String host=headers.containsKey("host")?headers.get("host"):"";
            if(!host.equals(c.getLocalAddress().getHostAddress()+":"+socket.getLocalPort())){reply(out,403,"text/plain","请使用设备上的二维码地址");return;}
            if(syncPath){serveSync(request[0],headers,host,in,out);return;}
            if(request[0].equals("GET")){reply(out,200,"text/html",importer==null?syncOnlyPage():page(""));return;}
            if(importer==null){reply(out,405,"text/plain","此接收码仅用于局域网多端同步");return;}
            if(!request[0].equals("POST")){reply(out,405,"text/plain","请求方式不支持");return;}
            String origin=headers.get("origin");
            // Origin is optional, but when sent it must match the Host the request used.
            if(origin!=null&&!origin.equals("http://"+host)){reply(out,403,"text/plain","页面来源不匹配");return;}
            // Chunked bodies are refused because the body is read by Content-Length only.
            String type=headers.containsKey("content-type")?headers.get("content-type"):""; if(!type.startsWith("application/x-www-form-urlencoded")||headers.containsKey("transfer-encoding")){reply(out,415,"text/plain","请使用配置页面提交");return;}
            // A missing or non-numeric length stays -1 and is refused with 413 like one over
            // 32768.
            int n=-1; try{n=Integer.parseInt(headers.containsKey("content-length")?headers.get("content-length"):"-1");}catch(NumberFormatException ignored){}
            if(n<0||n>32768){reply(out,413,"text/plain","地址过长");return;}
            byte[] body=new byte[n]; int at=0; while(at<n){int r=in.read(body,at,n-at); if(r<0)throw new EOFException(); at+=r;}
            // The last "address" field wins, a field without "=" is ignored, and the value is
            // URL-decoded and trimmed.
            String address=""; for(String pair:new String(body,"UTF-8").split("&")){String[] kv=pair.split("=",2); if(URLDecoder.decode(kv[0],"UTF-8").equals("address")&&kv.length==2)address=URLDecoder.decode(kv[1],"UTF-8").trim();}
            // Any failure here, including a malformed URL, becomes 400 with the form shown again.
            try{URL u=new URL(address); if(address.length()>8192||!(u.getProtocol().equals("http")||u.getProtocol().equals("https"))||address.indexOf('\r')>=0||address.indexOf('\n')>=0)throw new IOException();}
            catch(Exception bad){reply(out,400,"text/html",page("请输入有效的 HTTP 或 HTTPS 配置地址"));return;}
            if(applied.get()){reply(out,409,"text/html",page("电视已完成导入，请关闭此页面"));return;}
            // A concurrent POST gets 409 at once instead of waiting for the running import.
            if(!importing.compareAndSet(false,true)){reply(out,409,"text/html",page("正在导入，请稍候查看电视"));return;}
            try{
                // Checked again after taking the flag, since another import may have finished
                // between the first check and compareAndSet.
                if(applied.get()){reply(out,409,"text/html",page("电视已完成导入，请关闭此页面"));return;}
                // Re-checked because reading the body may have run past the deadline.
                if(expired())throw new IOException();
                // applied is set only after apply returns normally, so a failed import can be
                // retried.
                importer.apply(address); applied.set(true); reply(out,200,"text/html",page("配置已导入电视，可以关闭此页面"));
            }catch(Exception ignored){reply(out,400,"text/html",page("导入未完成，请检查配置地址与电视网络后重试"));}
            finally{importing.set(false);}
        }catch(Exception ignored){}
    }

    /**
     * GET calls sync with null and returns this device's data; POST passes the received JSON and
     * returns the handler's result, null becoming "{}".
     */
    private void serveSync(String method,Map<String,String>headers,String host,InputStream in,OutputStream out) throws IOException {
        String origin=headers.get("origin");if(origin!=null&&!origin.equals("http://"+host)){reply(out,403,"text/plain","来源不匹配");return;}
        if("GET".equals(method)){
            if(!importing.compareAndSet(false,true)){reply(out,409,"text/plain","正在同步中，请稍候");return;}
            try{if(expired())throw new IOException("Session expired");String json=syncHandler.sync(null);reply(out,200,"application/json",json==null?"{}":json);}
            catch(Exception ignored){reply(out,500,"text/plain","读取本机同步数据失败");}finally{importing.set(false);}return;
        }
        if(!"POST".equals(method)){reply(out,405,"text/plain","请求方式不支持");return;}
        // Lowercased here, so "Application/JSON" is accepted on this path.
        String type=headers.containsKey("content-type")?headers.get("content-type").toLowerCase(Locale.ROOT):"";
        if(!type.startsWith("application/json")||headers.containsKey("transfer-encoding")){reply(out,415,"text/plain","仅接受 JSON 同步数据");return;}
        int n=-1;try{n=Integer.parseInt(headers.containsKey("content-length")?headers.get("content-length"):"-1");}catch(NumberFormatException ignored){}
        if(n<0||n>MAX_SYNC_BYTES){reply(out,413,"text/plain","同步数据超出大小限制");return;}
        // The whole body is read before the flag is taken, so a slow upload does not block other
        // syncs or the import.
        byte[] body=new byte[n];int at=0;while(at<n){int r=in.read(body,at,n-at);if(r<0)throw new EOFException();at+=r;}
        if(!importing.compareAndSet(false,true)){reply(out,409,"text/plain","正在同步中，请稍候");return;}
        try{if(expired())throw new IOException("Session expired");String json=syncHandler.sync(new String(body,"UTF-8"));reply(out,200,"application/json",json==null?"{}":json);}
        catch(Exception ignored){reply(out,400,"text/plain","同步合并失败");}finally{importing.set(false);}
    }

    static String syncOnlyPage(){return "<!doctype html><html lang=zh-CN><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'><title>Marco Movie 局域网同步</title><style>body{margin:0;background:#101013;color:#f5f5f7;font:17px system-ui;padding:28px}main{max-width:520px;margin:8vh auto}h1{font-size:28px}p{line-height:1.7;color:#bfbfc7}code{display:block;background:#22232a;padding:14px;border-radius:12px;color:#5ac8fa;word-break:break-all}</style><main><h1>Marco Movie 局域网同步已就绪</h1><p>请复制当前浏览器地址栏链接，在另一台设备的 Marco Movie「设置 → 多端网络同步 → 连接局域网其他设备」中粘贴并点击同步。</p></main></html>";}
    /**
     * Drops every '\r' and decodes as ISO-8859-1, one char per byte; end of stream returns what
     * was read, possibly "".
     */
    static String line(InputStream in,int max) throws IOException{ByteArrayOutputStream o=new ByteArrayOutputStream();for(;;){int b=in.read();if(b==-1||b=='\n')return o.toString("ISO-8859-1");if(b!='\r')o.write(b);if(o.size()>max)throw new IOException("Line limit");}}
    /**
     * Content-Length counts UTF-8 bytes, not characters, since the Chinese messages are
     * multi-byte.
     */
    static void reply(OutputStream out,int status,String type,String text)throws IOException{byte[] b=text.getBytes("UTF-8");out.write(("HTTP/1.1 "+status+" Response\r\nConnection: close\r\nCache-Control: no-store\r\nReferrer-Policy: same-origin\r\nX-Content-Type-Options: nosniff\r\nContent-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; form-action 'self'; frame-ancestors 'none'\r\nContent-Type: "+type+"; charset=utf-8\r\nContent-Length: "+b.length+"\r\n\r\n").getBytes("US-ASCII"));out.write(b);out.flush();}
    /**
     * The form has no action, so it posts back to the current URL with its token.
     */
    static String page(String message){return "<!doctype html><html lang=zh-CN><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'><title>Marco Movie 配置</title><style>body{margin:0;background:#101013;color:#f5f5f7;font:17px system-ui;padding:28px}main{max-width:520px;margin:8vh auto}h1{font-size:30px}p{line-height:1.7;color:#bfbfc7}input,button{box-sizing:border-box;width:100%;border:0;border-radius:18px;padding:18px;font:inherit;margin:10px 0}input{background:#292930;color:white}button{background:#f5f5f7;color:#101013;font-weight:600}.note{color:#d8e8ff}</style><main><h1>Marco Movie</h1><p>将你自行获取的配置地址粘贴到下方，导入到同一网络中的电视。请保持电视配置页面打开。</p><p class=note>"+message+"</p><form method=post accept-charset=UTF-8><input name=address type=url required maxlength=8192 autocomplete=off autocapitalize=off spellcheck=false placeholder='粘贴配置地址'><button>导入到电视</button></form><p>本产品仅为工具，不内置影视资源。此页面只在本次扫码配置期间可用。</p></main></html>";}
    /**
     * closed is set first so the listener treats the resulting accept exception as shutdown and
     * expired() turns true; shutdownNow also interrupts running request threads.
     */
    @Override
    public void close(){closed=true;try{socket.close();}catch(IOException ignored){}requests.shutdownNow();}
}
