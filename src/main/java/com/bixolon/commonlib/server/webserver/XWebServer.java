/*
 * Dispatches each chunk of bytes a session delivers, as either a WebSocket frame or an HTTP
 * request, and answers protocol-level traffic itself. Once a session's WebSocket handshake is
 * done, bytes are parsed as frames: ping, pong, close and unmasked frames are answered here, and
 * masked data frames with a payload go to webSocketFrameReceived. Otherwise the bytes are parsed
 * as HTTP: an upgrade request triggers the handshake, other requests go to httpRequestReceived,
 * and parse or handshake failures disconnect the socket. Incoming handling and all sends lock the
 * inherited mutex. While a method blocks in receive itself, it clears the session's thread-run
 * flag.
 */
package com.bixolon.commonlib.server.webserver;

import com.bixolon.commonlib.crypto.XCrypto;
import com.bixolon.commonlib.http.XHttpRequest;
import com.bixolon.commonlib.http.XHttpResponse;
import com.bixolon.commonlib.log.LogService;
import com.bixolon.commonlib.queue.BXLQueue;
import com.bixolon.commonlib.server.XServer;
import com.bixolon.commonlib.server.XSession;
import com.bixolon.commonlib.websocket.XWebSocketFrame;
import com.bixolon.commonlib.websocket.XWebSocketResponse;

import java.util.ArrayList;
import java.util.List;

public class XWebServer extends XServer
{
    private final String TAG = "XWebServer";

    /**
     * Starts false, so basicAuthorization accepts every request until
     * setEnableBasicAuthorized(true) is called.
     */
    private boolean enableBasicAuthorized;
    /**
     * Holds Base64 credential strings that are compared verbatim with the text after "Basic " in
     * the Authorization header.
     */
    private List<String> authenticationList;

    public XWebServer()
    {
        super();
        enableBasicAuthorized = false;
        authenticationList = new ArrayList<String>();
    }

    /**
     * Returns null both when the session is missing or not yet handshaked, so the caller falls
     * back to HTTP, and when the frame was already handled here. Only a fully read, masked,
     * non-control frame is returned.
     */
    private XWebSocketFrame getWebSocketFrame(int socket, final BXLQueue readBytes)
    {
        XWebSession xWebSession = (XWebSession) getSession(socket);
        if (xWebSession != null && xWebSession.isWSHandshake())
        {
            // The session's own read loop is paused here because this method may call receive
            // directly. It is resumed once a complete frame is parsed.
            xWebSession.setThreadRun(false);
            XWebSocketFrame xWebSocketFrame = new XWebSocketFrame();
            xWebSocketFrame.InitVariable();

            BXLQueue moreReadQueue = new BXLQueue();
            BXLQueue recvBytes = new BXLQueue();
            // The caller's bytes go into a working queue so that later receives can be appended
            // behind them.
            moreReadQueue.pushBack(readBytes);
            while (moreReadQueue.size() > 0)
            {
                xWebSocketFrame.ParseFrame(moreReadQueue);
                if (xWebSocketFrame.IsMoreRead())
                {
                    // frame is incomplete, wait for the rest of it
                    int receivedBytes = xWebSession.receive(recvBytes, 0, 3000);
                    if (receivedBytes > 0) moreReadQueue.pushBack(recvBytes.popAll());
                    else if (receivedBytes == 0)
                    {   // the client sent no more of it
                        sendWebSocketCloseFrame(socket);
                        return null;
                    }
                    continue;
                }
                xWebSession.setThreadRun(true);

                if (xWebSocketFrame.GetOpcode() == XWebSocketFrame.OPCODE_PING)
                {
                    LogService.LogD(2, TAG, "Receive PING and send PONG");
                    // The pong echoes the ping's payload and length.
                    xWebSocketFrame.MakePong(0, (int) xWebSocketFrame.GetPayloadLength(),
                            xWebSocketFrame.GetPayload());
                    sendWebSocketFrame(socket, xWebSocketFrame);
                    return null;
                }
                else if (xWebSocketFrame.GetOpcode() == XWebSocketFrame.OPCODE_PONG)
                {
                    LogService.LogD(2, TAG, "Receive PONG");
                    return null;
                }
                else if (xWebSocketFrame.GetOpcode() != XWebSocketFrame.OPCODE_CLOSE)
                {
                    // Any mask value other than -128 is treated as mask off, as the log says, and
                    // the connection is closed.
                    if (xWebSocketFrame.GetMask() != -128)
                    {
                        LogService.LogD(2, TAG, "Mask is off, connection close");
                        sendWebSocketCloseFrame(socket);
                        return null;
                    }
                    else
                    {
                        return xWebSocketFrame;
                    }
                }

                // Only a close opcode reaches here. It is answered with a close frame followed by
                // a disconnect.
                LogService.LogD(2, TAG, "OPCODE value is connection close");
                sendWebSocketCloseFrame(socket);
                return null;
            }
        }
        return null;
    }

    /**
     * Besides reporting the handshake state, this disconnects a socket that has no session, so
     * later steps never run for it.
     */
    private boolean isHandshakeCompleted(int socket)
    {
        XWebSession xWebSession = (XWebSession) getSession(socket);
        if (xWebSession == null)
        {
            disconnect(socket, false);
            return false;
        }
        return xWebSession.isWSHandshake();
    }

    /**
     * Parses readBytes and, if the request is incomplete, keeps receiving with a 3000 timeout
     * until it parses or a receive returns 0. New bytes are appended to the caller's readBytes,
     * which is why the invalid-request log reports the accumulated size.
     */
    private boolean isHttpRequest(XHttpRequest xHttpRequest, int socket, BXLQueue readBytes)
    {
        if (xHttpRequest.GetParseStatus() == XHttpRequest.PARSE_ERROR)
            return false;

        XWebSession xWebSession = (XWebSession) getSession(socket);
        boolean isParsed = xHttpRequest.parse(readBytes);
        if (!isParsed && xWebSession != null)
        {
            xWebSession.setThreadRun(false);
            BXLQueue moreReadQueue = new BXLQueue();
            do
            {
                LogService.LogD(2, TAG, "++" + "xWebSession.receive(moreRead)");
                int receivedBytes = xWebSession.receive(moreReadQueue, 0, 3000);
                if (receivedBytes > 0)
                {
                    readBytes.pushBack(moreReadQueue.popAll());
                    isParsed = xHttpRequest.parse(readBytes);
                }
                if (isParsed || (receivedBytes == 0)) break;
            }
            while (true);

            // Makes one last parse attempt over everything gathered before giving up.
            if (!isParsed) isParsed = xHttpRequest.parse(readBytes);
            xWebSession.setThreadRun(true);
        }

        return isParsed;
    }

    /**
     * Only GET upgrades are accepted. On a complete send of the 101 response, the session is
     * marked handshaked and stores the URL before the webSocketConnectionEstablished hook runs.
     */
    private boolean webSocketHandshake(XHttpRequest xHttpRequest, int socket)
    {
        if (!xHttpRequest.GetMethod().equals("GET"))
        {
            LogService.LogD(2, TAG, "Invalid Request : " + xHttpRequest.GetMethod());
            return false;
        }

        XWebSession xWebSession = (XWebSession) getSession(socket);
        if (xWebSession != null)
        {
            XWebSocketResponse xWebSocketResponse = new XWebSocketResponse();
            xWebSocketResponse.makeHandshakeResponse(101, xHttpRequest);

            String response = xWebSocketResponse.ToString();
            int sentBytes = send(socket, response.getBytes());
            // The sent count is compared with the response string's length. A short send leaves
            // the session un-handshaked, and receiveCompleted then disconnects.
            if (sentBytes < response.length())
            {
                LogService.LogD(2, TAG, "WebSocket Handshake NG");
                LogService.LogD(2, TAG, "Send error : " + sentBytes + " / " + response.length());
                return false;
            }
            else
            {
                xWebSession.setWSHandshake(true);
                xWebSession.setUrl(xHttpRequest.GetUrl());
                LogService.LogD(2, TAG, "WebSocket Handshake OK");
                LogService.LogD(2, TAG, "WebSocketConnectionEstablished url : " +
                        xHttpRequest.GetUrl());
                webSocketConnectionEstablished(socket, xHttpRequest);
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    public void addBasicAuthorizedList(String base64ID)
    {
        // Duplicates are ignored, so each credential appears at most once.
        if (!authenticationList.contains(base64ID)) authenticationList.add(base64ID);
    }

    public void addBasicAuthorizedList(String id, String password)
    {
        // For example, id "user" and password "pw" become "user:pw", and the Base64 encoding of
        // that string is what gets stored.
        String idPassword = String.format("%s:%s", id, password);
        String basicAuthStr = XCrypto.Base64Encode(idPassword.getBytes(), idPassword.getBytes().length);
        addBasicAuthorizedList(basicAuthStr);
    }

    /**
     * Traced example: the header "Basic abc" finds "Basic " at index 0, the substring from index 6
     * is "abc", and the result is true only if "abc" is in the list. A missing or empty header, or
     * one without "Basic ", is rejected.
     */
    public boolean basicAuthorization(XHttpRequest request)
    {
        if (!enableBasicAuthorized) return true;

        String auth = request.GetHeaderValue("Authorization");
        if ((auth != null) && !auth.isEmpty())
        {
            String basicStr = "Basic ";
            int index = auth.indexOf(basicStr);
            if (index == -1)
            {
                return false;
            }

            String reqUserPassword = auth.substring(index + basicStr.length());

            LogService.LogD(2, TAG, "Req Auth received");
            return authenticationList.contains(reqUserPassword);
        }
        else
        {
            return false;
        }
    }

    public void clearBasicAuthorizedList()
    {
        authenticationList.clear();
    }

    @Override
    public XSession createSession(int socket)
    {
        // Registering this server as the callback routes the session's received data to
        // receiveCompleted. A session whose init fails with the inherited sslMethod is not
        // returned.
        synchronized (mutex)
        {
            XSession xSession = new XWebSession();
            xSession.registerCallbackFunc(this);
            if (!xSession.init(socket, sslMethod)) return null;
            return xSession;
        }
    }

    /**
     * Empty hook for ordinary HTTP requests. It is called while the mutex is held.
     */
    public void httpRequestReceived(int socket, XHttpRequest xHttpRequest)
    {

    }

    @Override
    public void receiveCompleted(int socket, BXLQueue readBytes)
    {
        synchronized (mutex)
        {
            // This is tried first. A handshaked session never reaches HTTP parsing, because every
            // outcome returns at one of the two checks below.
            XWebSocketFrame xWebSocketFrame = getWebSocketFrame(socket, readBytes);
            // Frames with a zero-length payload are not delivered.
            if ((xWebSocketFrame != null) && (xWebSocketFrame.GetPayloadLength() > 0L))
            {   // websocket request case
                webSocketFrameReceived(socket, xWebSocketFrame);
                return;
            }
            else if (isHandshakeCompleted(socket))
            {   // any other frame was answered above and is no HTTP request
                return;
            }

            XHttpRequest xHttpRequest = new XHttpRequest();
            if (isHttpRequest(xHttpRequest, socket, readBytes))
            {   // http request case
                if (xHttpRequest.IsWebSocketRequest())
                {   // websocket handshake case
                    // A second upgrade request on an already handshaked socket is ignored rather
                    // than disconnected.
                    if (isHandshakeCompleted(socket))
                    {   // already handshaked case
                        return;
                    }
                    else if (webSocketHandshake(xHttpRequest, socket))
                    {   // first handshake case
                        return;
                    }
                    else
                    {   // failure case
                        // fall through for disconnect
                    }
                }
                else
                {   // normal http request case
                    httpRequestReceived(socket, xHttpRequest);
                    return;
                }
            }
            else
            {   // invalid request case
                LogService.LogD(2, TAG, "-- Invalid Http Request --");
                LogService.LogD(2, TAG, "  -> Content-Length : " + xHttpRequest.GetContentLength());
                LogService.LogD(2, TAG, "  -> readBytes : " + readBytes.size());
                // fall through for disconnect
            }

            // Reached on a failed handshake or an unparsable request.
            disconnect(socket, false);
        }
    }

    public void sendHttpResponse(int socket, XHttpResponse xHttpResponse)
    {
        synchronized (mutex)
        {
            String response = xHttpResponse.ToString();
            // As with the handshake, a short send is only logged; the connection stays open.
            int sentBytes = send(socket, response.getBytes());
            if (sentBytes < response.length())
            {
                LogService.LogD(2, TAG, "-- Send error --");
                LogService.LogD(2, TAG, "  -> " + sentBytes + " / " + response.length());
                LogService.LogD(2, TAG, "  -> Socket : " + socket);
            }
        }
    }

    /**
     * The empty close frame is sent before disconnect, so it goes out while the socket is still
     * open.
     */
    public void sendWebSocketCloseFrame(int socket)
    {
        XWebSocketFrame xWebSocketFrame = new XWebSocketFrame();
        xWebSocketFrame.MakeClose(0, 0, null);
        sendWebSocketFrame(socket, xWebSocketFrame);
        disconnect(socket, false);
    }

    public void sendWebSocketFrame(int socket, XWebSocketFrame xWebSocketFrame)
    {
        // The mutex is also held by receiveCompleted when this is called from frame handling. Java
        // monitors are reentrant, so that nested lock does not block.
        synchronized (mutex)
        {
            BXLQueue buffer = new BXLQueue();
            buffer.pushBack(xWebSocketFrame.GetFrameBuffer());
            // A frame whose buffer is empty sends nothing.
            if (buffer.size() > 0)
            {
                int sentBytes = send(socket, buffer.getBuffer());
                if (sentBytes < buffer.size())
                {
                    LogService.LogD(2, TAG, "-- Send error --");
                    LogService.LogD(2, TAG, "  -> " + sentBytes + " / " + buffer.size());
                    LogService.LogD(2, TAG, "  -> Socket : " + socket);
                }
                buffer.clearQueue();
            }
        }
    }

    public void sendWebSocketPingFrame(int socket)
    {
        XWebSocketFrame xWebSocketFrame = new XWebSocketFrame();
        // A ping with no payload. The client's pong is only logged in getWebSocketFrame.
        xWebSocketFrame.MakePing(0, 0, null);
        sendWebSocketFrame(socket, xWebSocketFrame);
    }

    public void setEnableBasicAuthorized(boolean enableBasicAuthorized)
    {
        this.enableBasicAuthorized = enableBasicAuthorized;
    }

    /**
     * Empty hook, run after a successful handshake while the mutex is held.
     */
    public void webSocketConnectionEstablished(int socket, XHttpRequest xHttpRequest)
    {

    }

    /**
     * Empty hook that receives masked data frames with a non-empty payload, under the mutex.
     */
    public void webSocketFrameReceived(int socket, XWebSocketFrame xWebSocketFrame)
    {

    }
}
