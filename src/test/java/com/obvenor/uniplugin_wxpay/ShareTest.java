/*
 * Checks how the module's share call turns JS params into the request WeChat receives. It covers
 * the scene, title and description, each media type, and the thumbnail, which may come from a data
 * URL, external storage or an HTTP server and is scaled down when large. Each share goes through
 * sendShareReq; WeChatApp.nextRequest then picks up what was started towards WeChat, and received
 * rebuilds a SendMessageToWX.Req from its extras, so a null result means nothing was sent. WeChat
 * is installed before every test, and JS payloads gather in Host's js list.
 */
package com.obvenor.uniplugin_wxpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.obvenor.miku.wxapi.WXEntryActivity;
import com.obvenor.stubs.WeChatApp;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends Host {

    /**
     * A media object with only a webpage URL, used where a test is about the thumbnail rather than
     * the media.
     */
    private static final String PAGE = "{webpageUrl:'http://w.example/'}";

    @Before
    public void installWeChat() throws Exception {
        WeChatApp.install(app);
    }

    /** What WeChat received in a request, or null when nothing went out. */
    private static SendMessageToWX.Req received(Intent request) {
        // nextRequest gives null when no started activity was aimed at WeChat.
        if (request == null) {
            return null;
        }
        SendMessageToWX.Req sent = new SendMessageToWX.Req();
        // Reads the request back from the intent's extras, the way the receiving side of the SDK
        // does.
        sent.fromBundle(request.getExtras());
        return sent;
    }

    private SendMessageToWX.Req share(String params) {
        module.sendShareReq(json(params), callback);
        return received(WeChatApp.nextRequest(app));
    }

    /**
     * Title and description are fixed; thumb is spliced in as a quoted string and media as raw
     * JSON, so media must be an object literal.
     */
    private WXMediaMessage message(String thumb, String media) {
        return share("{appid:'wx1234', message:{title:'Title', description:'About', thumb:'" + thumb
                + "', media:" + media + "}}").message;
    }

    private WXMediaMessage.IMediaObject media(String media) {
        // An 8 by 8 data image gives every message a valid thumbnail, so only the media object
        // differs between calls.
        return message(dataImage(8, 8), media).mediaObject;
    }

    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored; the tests rely only on the decoded
        // size.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String dataImage(int width, int height) {
        // NO_WRAP keeps the base64 on one line, so the data URL fits inside a single-quoted JSON
        // value.
        return "data:image/png;base64," + Base64.encodeToString(png(width, height), Base64.NO_WRAP);
    }

    private static File write(File file, byte[] data) throws IOException {
        // Parent folders such as Pictures under external storage may not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private static List<Integer> size(byte[] image) {
        // Thumbnails are compared by decoded width and height, since a scaled or re-encoded image
        // need not keep the source bytes.
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        return List.of(bitmap.getWidth(), bitmap.getHeight());
    }

    @Test
    public void textGoesToTheSessionAndWeChatsAnswerToJs() {
        module.sendShareReq(json("{appid:'wx1234', scene:0, text:'hello'}"), callback);
        Intent request = WeChatApp.nextRequest(app);
        SendMessageToWX.Req sent = received(request);
        // Scene 0 maps to the chat session.
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
        assertEquals("hello", ((WXTextObject) sent.message.mediaObject).text);
        // A text share also uses its text as the message description.
        assertEquals("hello", sent.message.description);

        // A default SendMessageToWX.Resp carries error code 0, which reaches JS as OK.
        Robolectric.buildActivity(WXEntryActivity.class, WeChatApp.reply(app, request, new SendMessageToWX.Resp())).create();
        assertEquals(List.of(OK), js);
    }

    @Test
    public void eachMediaTypeCarriesItsFields() throws Exception {
        File dir = app.getFilesDir();
        // Only a GIF header; the emoji check compares these raw bytes, so the file is passed
        // through as read.
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a'};
        String emotion = write(new File(dir, "smile.gif"), gif).getPath();
        String doc = write(new File(dir, "report.txt"), new byte[] {1, 2, 3}).getPath();
        String picture = write(new File(dir, "picture.png"), png(60, 40)).getPath();

        // Type numbers pick the media object: 1 app, 2 emoji, 3 file, 4 image, 5 music, 6 video, 7
        // webpage, and a webpageUrl with no type gives a webpage. For the app object, url ends up
        // as filePath.
        WXAppExtendObject appObject = (WXAppExtendObject) media("{type:1, extInfo:'level=2', url:'" + doc + "'}");
        assertEquals(List.of("level=2", doc), List.of(appObject.extInfo, appObject.filePath));
        assertArrayEquals(gif, ((WXEmojiObject) media("{type:2, emotion:'" + emotion + "'}")).emojiData);
        assertEquals(doc, ((WXFileObject) media("{type:3, file:'" + doc + "'}")).filePath);
        // The image is read from its file path and sent at its full 60 by 40.
        assertEquals(List.of(60, 40), size(((WXImageObject) media("{type:4, image:'" + picture + "'}")).imageData));
        WXMusicObject music = (WXMusicObject) media("{type:5, musicUrl:'http://m.example/a', musicDataUrl:'http://m.example/a.mp3'}");
        assertEquals(List.of("http://m.example/a", "http://m.example/a.mp3"), List.of(music.musicUrl, music.musicDataUrl));
        assertEquals("http://v.example/b", ((WXVideoObject) media("{type:6, videoUrl:'http://v.example/b'}")).videoUrl);
        assertEquals("http://w.example/c", ((WXWebpageObject) media("{type:7, webpageUrl:'http://w.example/c'}")).webpageUrl);
        assertEquals("http://w.example/d", ((WXWebpageObject) media("{webpageUrl:'http://w.example/d'}")).webpageUrl);
    }

    @Test
    public void sceneIsSessionTimelineOrFavouriteAndOtherwiseTimeline() {
        List<Integer> scenes = new ArrayList<>();
        // The empty entry leaves scene out; both it and the unknown 5 fall back to the timeline.
        for (String scene : new String[] {"scene:0,", "scene:1,", "scene:2,", "", "scene:5,"}) {
            scenes.add(share("{appid:'wx1234', " + scene + " text:'hi'}").scene);
        }
        assertEquals(List.of(SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline,
                SendMessageToWX.Req.WXSceneFavorite, SendMessageToWX.Req.WXSceneTimeline,
                SendMessageToWX.Req.WXSceneTimeline), scenes);
    }

    @Test
    public void emptyParamsOrARefusedMessageFailAtOnce() {
        // Without appid or content the call answers COMMON_ERROR.
        module.sendShareReq(new JSONObject(), callback);
        // A video with no videoUrl is refused before sending, so JS gets SEND_FAILED. nextRequest
        // would also have found any request from the call above, so this null shows neither call
        // sent one.
        assertNull(share("{appid:'wx1234', message:{title:'No video', media:{type:6}}}"));
        assertEquals(List.of(COMMON_ERROR, SEND_FAILED), js);
    }

    @Test
    public void thumbnailsComeFromDataUrlsExternalStorageAndTheWeb() throws Exception {
        WXMediaMessage fromData = message(dataImage(80, 60), PAGE);
        assertEquals(List.of("Title", "About"), List.of(fromData.title, fromData.description));
        assertEquals(List.of(80, 60), size(fromData.thumbData));

        write(new File(Environment.getExternalStorageDirectory(), "Pictures/thumb.png"), png(70, 50));
        assertEquals(List.of(70, 50), size(message("external:///Pictures/thumb.png", PAGE).thumbData));

        // Port 0 lets the system pick a free port, read back below from the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] served = png(90, 30);
        server.createContext("/img/web.png", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/";
            assertEquals(List.of(90, 30), size(message(url + "web.png", PAGE).thumbData));
            // The download is also kept in the cache dir under the URL's last path segment, byte
            // for byte.
            assertArrayEquals(served, Files.readAllBytes(new File(app.getCacheDir(), "web.png").toPath()));
        } finally {
            server.stop(0);
        }
        // A thumbnail that cannot be had leaves the share going out without one, and its connection closed.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // With the two-second timeouts, accept and the read throw instead of hanging, which
            // makes request.get() fail.
            listener.setSoTimeout(2000);
            FutureTask<String> request = new FutureTask<>(() -> {
                try (Socket socket = listener.accept()) {
                    socket.setSoTimeout(2000);
                    socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nConnection: close\r\n\r\n".getBytes());
                    return new String(socket.getInputStream().readAllBytes()); // ends when the plug-in closes it
                }
            });
            new Thread(request).start();
            // A 404 leaves thumbData null while the share still goes out.
            assertNull(message("http://127.0.0.1:" + listener.getLocalPort() + "/gone.png", PAGE).thumbData);
            // The request line shows the plug-in asked for the path before giving up.
            assertTrue(request.get().startsWith("GET /gone.png "));
        }
        // A plain name with no file behind it gives no thumbnail either.
        assertNull(message("missing.png", PAGE).thumbData);
    }

    @Test
    public void thumbnailsOver320PxAreScaledKeepingTheirProportions() {
        // The longer side is capped at 320 and the other side is scaled by the same factor. So 640
        // by 480 halves to 320 by 240, 480 by 640 becomes 240 by 320, and 300 by 100 is under the
        // cap and kept.
        assertEquals(List.of(320, 240), size(message(dataImage(640, 480), PAGE).thumbData));
        assertEquals(List.of(240, 320), size(message(dataImage(480, 640), PAGE).thumbData));
        assertEquals(List.of(300, 100), size(message(dataImage(300, 100), PAGE).thumbData));
    }
}
