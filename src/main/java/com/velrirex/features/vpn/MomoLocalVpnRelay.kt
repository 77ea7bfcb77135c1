/*
 * Runs a relay on the loopback interface that takes plain HTTP proxy requests and carries each one
 * to a remote gateway through a TLS socket that is checked against the gateway's host name. start
 * binds the listener and launches an acceptor thread. That thread filters and rate-limits clients,
 * then hands each one to a bounded worker pool. A worker parses the request, opens and verifies
 * the upstream socket, sends a CONNECT to the gateway, and then copies bytes both ways until
 * either side closes. stop shuts the listener, every tracked socket and the pool, and start calls
 * stop first when the relay is already running.
 */
package com.velrirex.features.vpn

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.SocketFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * MOMO Browser - MomoLocalVpnRelay
 * Proxy de relais local qui ouvre un tunnel CONNECT vers une passerelle distante via TLS avec SNI.
 * 
 * - Active la vérification SNI et de certificat (`endpointIdentificationAlgorithm = "HTTPS"`) 
 *   pour les flux vers la passerelle distante MOMO.
 * - Utilise la `SocketFactory` fournie, ou la `SSLSocketFactory` par défaut.
 * - Restreint l'écoute au loopback (`127.0.0.1`) pour bloquer les scans externes sur le réseau Wi-Fi.
 * - Protection anti-DoS (Pool de threads bornés, plafond de connexion par seconde et socket actifs).
 */
class MomoLocalVpnRelay(
    private val preferredPort: Int = 0
) {
    /**
     * Written by start and stop and read by localPort on any thread, so it is volatile.
     */
    @Volatile
    private var serverSocket: ServerSocket? = null
    private var executor: ThreadPoolExecutor? = null
    /**
     * Holds both client sockets and upstream sockets, so MAX_CONCURRENT_CONNECTIONS counts both
     * ends of each tunnel. It is a concurrent set because workers add and remove entries while
     * stop iterates it.
     */
    private val activeSockets = Collections.newSetFromMap<Socket>(ConcurrentHashMap())
    
    /**
     * These two fields form a fixed one-second window. The counter holds the number of accepts in
     * the current window, and only the acceptor thread updates it.
     */
    private val connectionCounter = AtomicInteger(0)
    private val rateWindowStart = AtomicLong(System.currentTimeMillis())

    @Volatile
    var isRunning: Boolean = false
        private set

    /**
     * Refreshed when a client is accepted and again when its handler starts, but not while data is
     * being piped.
     */
    @Volatile
    var lastActivityTime: Long = System.currentTimeMillis()
        private set

    /**
     * Called from the acceptor or worker threads, never from the caller's thread.
     */
    @Volatile
    var onRelayError: ((String) -> Unit)? = null

    /** Factory utilisée pour joindre la passerelle distante (SSLSocketFactory par défaut si null). */
    @Volatile
    var customSocketFactory: SocketFactory? = null

    /**
     * Numbers the worker threads from 1 upward across every pool this instance creates.
     */
    private val threadIndex = AtomicInteger(1)
    private val threadFactory = ThreadFactory { runnable ->
        Thread(runnable, "MOMO-Relay-Worker-${threadIndex.getAndIncrement()}").apply {
            // Daemon threads do not keep the JVM alive after the rest of the program ends.
            isDaemon = true
        }
    }

    /**
     * Returns 0 before start and after stop, because serverSocket is null then.
     */
    val localPort: Int
        get() = serverSocket?.localPort ?: 0

    /**
     * Shares the lock with stop, so a restart cannot interleave with a shutdown. Returns the
     * actual bound port; a preferredPort of 0 asks the system for any free port.
     */
    @Synchronized
    fun start(
        remoteHost: String,
        remotePort: Int,
        username: String = "",
        password: String = "",
        socketFactory: SocketFactory? = null
    ): Int {
        // Tears down any previous listener and pool, so calling start twice rebinds instead of
        // leaking threads.
        if (isRunning) stop()

        if (remoteHost.isBlank() || remotePort <= 0) {
            throw IllegalArgumentException("Passerelle distante invalide: $remoteHost:$remotePort")
        }

        // Overwrites the previous factory on every start, so passing null returns to the default
        // SSLSocketFactory.
        customSocketFactory = socketFactory

        // Configuration anti-DoS du pool de threads: at most 32 threads, made up to that cap
        // before tasks queue (a pool grows past its core size only when its queue is full, and
        // each tunnel holds two tasks, its handler and its pump).
        val workers = ThreadPoolExecutor(
            32,
            32,
            30L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(64),
            threadFactory
        ).apply {
            // Lets idle workers exit after 30 s even though core and maximum size are equal.
            allowCoreThreadTimeOut(true)
        }
        executor = workers

        // Sécurité Wi-Fi : on restreint l'accès au loopback (127.0.0.1) uniquement.
        val ss = ServerSocket(preferredPort, 50, InetAddress.getByName("127.0.0.1"))
        serverSocket = ss
        isRunning = true
        lastActivityTime = System.currentTimeMillis()
        val boundPort = ss.localPort

        // The loop ends on the first exception from accept. When stop closes the socket, isRunning
        // is already false, so the loop exits without reporting an error.
        val acceptThread = Thread({
            while (isRunning && !ss.isClosed) {
                try {
                    val client = ss.accept()
                    
                    // Vérification ultra-secondaire de double-sécurité
                    if (!client.inetAddress.isLoopbackAddress) {
                        client.close()
                        continue
                    }

                    // Dampers anti-DoS limitant le taux de connexion
                    val now = System.currentTimeMillis()
                    // Example: if the window opened at 10 000 ms, an accept at 11 001 ms starts a
                    // new window with count 1. Inside a window, the 51st accept pushes the count
                    // past 50 and is closed, and rejected accepts still raise the count.
                    if (now - rateWindowStart.get() > 1_000L) {
                        rateWindowStart.set(now)
                        connectionCounter.set(1)
                    } else if (connectionCounter.incrementAndGet() > MAX_CONNECTIONS_PER_SEC) {
                        client.close()
                        continue
                    }

                    // Because upstream sockets are in the set too, this limit is reached with
                    // about 16 live tunnels.
                    if (activeSockets.size >= MAX_CONCURRENT_CONNECTIONS) {
                        client.close()
                        continue
                    }

                    // Sets a 30 s read timeout on the client, so an idle client makes its blocking
                    // read fail and frees the worker.
                    client.soTimeout = 30000
                    activeSockets.add(client)
                    lastActivityTime = System.currentTimeMillis()

                    workers.execute {
                        try {
                            handleClientConnection(client, remoteHost, remotePort, username, password)
                        } catch (e: Exception) {
                            // Erreur ignorée silencieusement, le socket est fermé ci-dessous
                        } finally {
                            // Runs on every exit path from the handler, including early returns.
                            closeQuietly(client)
                            activeSockets.remove(client)
                        }
                    }
                } catch (e: Exception) {
                    if (isRunning && !ss.isClosed) {
                        onRelayError?.invoke("Erreur d'écoute boucle locale : ${e.message}")
                    }
                    break
                }
            }
        }, "MOMO-Relay-Acceptor")
        acceptThread.isDaemon = true
        acceptThread.start()

        return boundPort
    }

    /**
     * Handles one client from start to finish on a worker thread. It returns only after the tunnel
     * ends or an error reply has been written.
     */
    private fun handleClientConnection(
        clientSocket: Socket,
        remoteHost: String,
        remotePort: Int,
        username: String,
        password: String
    ) {
        lastActivityTime = System.currentTimeMillis()
        val clientIn = clientSocket.getInputStream()
        val clientOut = clientSocket.getOutputStream()

        // Lecture de la ligne de requête du client
        val requestLine = readAsciiLine(clientIn) ?: return
        // A request line with fewer than two space-separated tokens, such as an empty line, gets a
        // 400 reply.
        val parts = requestLine.trim().split(" ")
        if (parts.size < 2) {
            sendErrorAndClose(clientOut, HttpURLConnection.HTTP_BAD_REQUEST, "Bad Request")
            return
        }

        val method = parts[0].uppercase()
        val target = parts[1]

        var targetHost = ""
        var targetPort = 0
        val clientHeaderBytes = ByteArrayOutputStream()

        if (method == "CONNECT") {
            val hostPort = target.split(":")
            targetHost = hostPort[0]
            // "host:8443" gives port 8443, while "host" or "host:abc" gives 443. The CONNECT
            // request's own headers are read and dropped.
            targetPort = if (hostPort.size > 1) hostPort[1].toIntOrNull() ?: 443 else 443
            skipHeaders(clientIn)
        } else {
            val uri = if (target.startsWith("http://", ignoreCase = true)) target.substring(7) else target
            val hostPortPath = uri.substringBefore("/")
            val hostPort = hostPortPath.split(":")
            targetHost = hostPort[0]
            targetPort = if (hostPort.size > 1) hostPort[1].toIntOrNull() ?: 80 else 80

            clientHeaderBytes.write("$requestLine\r\n".toByteArray(StandardCharsets.ISO_8859_1))
            while (true) {
                val line = readAsciiLine(clientIn) ?: break
                // The tunnel is tied to this request's host, so the client's Connection and
                // Proxy-Connection headers give way to "Connection: close": the server ends the
                // connection after its reply, and the next request goes out on a new one.
                if (line.startsWith("Connection:", ignoreCase = true) || line.startsWith("Proxy-Connection:", ignoreCase = true)) continue
                // At the blank line that ends the headers, "Connection: close" is inserted just
                // before it. The loop then breaks, so the request body stays unread in the stream
                // for the pipe.
                if (line.isEmpty()) clientHeaderBytes.write("Connection: close\r\n".toByteArray(StandardCharsets.ISO_8859_1))
                clientHeaderBytes.write("$line\r\n".toByteArray(StandardCharsets.ISO_8859_1))
                if (line.isEmpty()) break
            }
        }

        // Connexion TLS vérifiée à la passerelle distante MOMO
        val upstreamSocket: Socket
        var baseSocket: Socket? = null
        try {
            // The socket always goes to the fixed gateway. targetHost is used only inside the
            // CONNECT request.
            val factory = customSocketFactory ?: SSLSocketFactory.getDefault()
            baseSocket = factory.createSocket(remoteHost, remotePort)
            baseSocket.soTimeout = 30000

            // A plain socket from a custom factory skips this block and is used without TLS
            // checks.
            if (baseSocket is SSLSocket) {
                val sslParams = baseSocket.sslParameters
                // Configure l'extension SNI explicitement
                try {
                    // If SNIHostName rejects the host, the handshake proceeds without an explicit
                    // server name.
                    sslParams.serverNames = listOf(SNIHostName(remoteHost))
                } catch (_: Exception) {}
                
                // Vérification réelle et robuste du CN/SAN (Sécurité MITM protégée)
                sslParams.endpointIdentificationAlgorithm = "HTTPS" 
                baseSocket.sslParameters = sslParams

                // With "HTTPS" endpoint identification set, the handshake itself fails when the
                // certificate does not match remoteHost. The default verifier below checks the
                // same name a second time.
                baseSocket.startHandshake()

                val session = baseSocket.session
                if (!session.isValid) {
                    throw SSLPeerUnverifiedException("Session SSL invalide pour $remoteHost")
                }
                val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
                if (!verifier.verify(remoteHost, session)) {
                    throw SSLPeerUnverifiedException("Certificat invalide : ne correspond pas au nom d'hôte $remoteHost")
                }
            }
            upstreamSocket = baseSocket
        } catch (e: Exception) {
            // A socket made before the failure is not tracked yet, so it is closed here.
            closeQuietly(baseSocket)
            sendErrorAndClose(clientOut, HttpURLConnection.HTTP_BAD_GATEWAY, "Bad Gateway (Échec TLS/Certificat passerelle MOMO : ${e.message})")
            onRelayError?.invoke("Passerelle injoignable : ${e.message}")
            return
        }

        // Tracked so that stop can close the tunnel's upstream end and unblock a worker stuck
        // reading it.
        activeSockets.add(upstreamSocket)
        try {
            val upstreamIn = upstreamSocket.getInputStream()
            val upstreamOut = upstreamSocket.getOutputStream()

            var authHeader = ""
            // The header is added only when both username and password are non-blank. Its value is
            // Base64 of "username:password" in UTF-8.
            if (username.isNotBlank() && password.isNotBlank()) {
                val credentials = Base64.getEncoder().encodeToString("$username:$password".toByteArray(StandardCharsets.UTF_8))
                authHeader = "Proxy-Authorization: Basic $credentials\r\n"
            }
            
            // Handshake CONNECT formel avec le serveur distant
            val connectCmd = "CONNECT $targetHost:$targetPort HTTP/1.1\r\n" +
                             "Host: $targetHost:$targetPort\r\n" +
                             authHeader +
                             "User-Agent: MOMO-Browser-Relay/0.2.5\r\n" +
                             "Proxy-Connection: keep-alive\r\n\r\n"
            try {
                upstreamOut.write(connectCmd.toByteArray(StandardCharsets.ISO_8859_1))
                upstreamOut.flush()

                // The check is a substring match. For example, "HTTP/1.1 200 Connection
                // established" passes, and so does any status line that contains " 200".
                val upstreamStatus = readAsciiLine(upstreamIn) ?: ""
                if (upstreamStatus.contains(" 200")) {
                    skipHeaders(upstreamIn)

                    // A CONNECT client gets its own 200 reply and then speaks directly through the
                    // tunnel. For any other method, the buffered request line and headers are
                    // replayed to the destination first.
                    if (method == "CONNECT") {
                        clientOut.write("HTTP/1.1 200 Connection Established\r\nProxy-Agent: MOMO-Local-Relay\r\n\r\n".toByteArray(StandardCharsets.ISO_8859_1))
                        clientOut.flush()
                    } else if (clientHeaderBytes.size() > 0) {
                        upstreamOut.write(clientHeaderBytes.toByteArray())
                        upstreamOut.flush()
                    }

                    pipeStreams(clientSocket, upstreamSocket)
                } else {
                    sendErrorAndClose(clientOut, HttpURLConnection.HTTP_BAD_GATEWAY, "Bad Gateway (Passerelle a rejeté le tunnel : $upstreamStatus)")
                    // The 502 is sent for any non-200 status. Only a status containing " 407" also
                    // triggers the callback.
                    if (upstreamStatus.contains(" 407")) onRelayError?.invoke("Identifiants refusés par la passerelle")
                }
            } catch (e: Exception) {
                sendErrorAndClose(clientOut, HttpURLConnection.HTTP_BAD_GATEWAY, "Bad Gateway (Erreur de communication passerelle : ${e.message})")
            }
        } finally {
            // Closing the upstream socket here also ends the pump task if it is still reading.
            closeQuietly(upstreamSocket)
            activeSockets.remove(upstreamSocket)
        }
    }

    /**
     * Copies gateway-to-client on a pool thread and client-to-gateway on the current thread. When
     * one direction reaches end of stream, its output is half-closed so the other side sees EOF.
     */
    private fun pipeStreams(client: Socket, upstream: Socket) {
        val clientIn = client.getInputStream()
        val clientOut = client.getOutputStream()
        val upIn = upstream.getInputStream()
        val upOut = upstream.getOutputStream()

        // Copie en tâche de fond (Passerelle -> Client)
        val pump = executor?.submit {
            try {
                copyStream(upIn, clientOut)
            } catch (_: Exception) {
            } finally {
                // Half-closing tells the client that the server has finished, while the client can
                // still send.
                try { client.shutdownOutput() } catch (_: Exception) {}
            }
        }

        // Copie sur le thread courant (Client -> Passerelle)
        try {
            copyStream(clientIn, upOut)
        } catch (_: Exception) {
        } finally {
            try { upstream.shutdownOutput() } catch (_: Exception) {}
        }
        
        // Attente d'achèvement propre
        try {
            // Waits up to 60 s for the other direction. A timeout or failure is ignored, and the
            // caller's finally then closes both sockets.
            pump?.get(60, TimeUnit.SECONDS)
        } catch (_: Exception) {}
    }

    /**
     * Flushes after each chunk of up to 16 KiB, so small interactive writes are not held back.
     */
    private fun copyStream(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(16384)
        var bytesRead: Int
        while (input.read(buffer).also { bytesRead = it } != -1) {
            output.write(buffer, 0, bytesRead)
            output.flush()
        }
    }

    /**
     * Writes a minimal plain-text reply with the status code and reason. Write failures are
     * swallowed, and closing the socket is left to the caller.
     */
    private fun sendErrorAndClose(out: OutputStream, code: Int, reason: String) {
        try {
            val msg = "HTTP/1.1 $code $reason\r\nContent-Type: text/plain; charset=utf-8\r\nConnection: close\r\n\r\nMOMO VPN Relay Error: $reason"
            out.write(msg.toByteArray(StandardCharsets.UTF_8))
            out.flush()
        } catch (_: Exception) {}
    }

    /**
     * Reads one byte at a time with no buffering, so bytes after the line stay in the stream for
     * the next reader. It drops every CR and returns at LF.
     */
    private fun readAsciiLine(input: InputStream): String? {
        val baos = ByteArrayOutputStream()
        var b: Int
        while (input.read().also { b = it } != -1) {
            if (b == '\n'.code) return baos.toString("ISO-8859-1")
            if (b != '\r'.code) baos.write(b)
        }
        // At end of stream, a partial line is returned as is. Null is returned only when no bytes
        // were read.
        return if (baos.size() == 0) null else baos.toString("ISO-8859-1")
    }

    private fun skipHeaders(input: InputStream) {
        while (true) {
            val line = readAsciiLine(input) ?: break
            // Stops at the first blank line or at end of stream.
            if (line.isBlank()) break
        }
    }

    private fun closeQuietly(socket: Socket?) {
        try { socket?.close() } catch (_: Exception) {}
    }

    @Synchronized
    fun stop() {
        // Cleared first so the acceptor treats the exception from the closed socket as a normal
        // shutdown.
        isRunning = false
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null

        // Closing the sockets unblocks workers waiting in reads. Their own finally blocks then
        // remove entries from the set, which is already empty.
        for (socket in activeSockets) {
            closeQuietly(socket)
        }
        activeSockets.clear()

        // Interrupts the workers and discards queued handlers. The accepted sockets of those
        // discarded handlers were already closed by the loop above.
        executor?.shutdownNow()
        executor = null
    }

    companion object {
        /**
         * Compared against the tracked socket set, which includes upstream sockets.
         */
        const val MAX_CONCURRENT_CONNECTIONS = 32
        /**
         * Accepts beyond this number within one window are closed at once.
         */
        const val MAX_CONNECTIONS_PER_SEC = 50
    }
}
