/*
 * Serves local files over HTTP with NanoHTTPD. Files can come from MediaStore content URIs, or
 * from paths under the app's files directory, cache directory or external storage. serve answers
 * any method other than GET with 405 and sends GET requests to serveMediaFile. That method reads
 * the extension, the download name and the content URI from a JSON "args" query parameter, builds
 * a Content-Disposition header, and picks a path by the URI prefix. Plain file paths honour a
 * single byte range, and any exception becomes a 500 text reply carrying its message.
 */
package com.seldatia.http

import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import fi.iki.elonen.NanoHTTPD
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.URLEncoder
import java.util.Locale

class LocalHttpServer(port: Int) : NanoHTTPD(port) {
	companion object {
		@Throws(IOException::class)
		fun getAvailableTcpPort(): Int {
			// Binding port 0 lets the OS pick a free port; the socket closes before the number is
			// used, so the port is only held while this block runs.
			ServerSocket(0).use { socket ->
				return socket.localPort
			}
		}
	}
	public override fun serve(session: IHTTPSession): Response {
		when (session.method) {
			Method.GET -> {
				return serveMediaFile(session)
			}
			else -> return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED,"text/plain","Method Not Allowed");
		}
	}
	private fun serveMediaFile(session: IHTTPSession): Response {
		try {
			// 解码文件路径
			val filePath = session.uri;

			// 解码文件信息
			val argsStr: String? = session.parms["args"];
			// A missing or empty args value gives an empty object, so ext, name and uri all read
			// as null and fall back to the defaults below.
			val args: JSONObject = if (argsStr == null || argsStr.length == 0) {
				JSONObject()
			} else {
				JSON.parseObject(argsStr)
			}
			val ext = args.getString("ext") ?: "";
			val filename = args.getString("name") ?: "";
			// 设置下载文件名 - 使用 filename*= 和正确的字符集处理
			val finalFilename = if (filename.length > 0) filename else "unknown";
			// 使用URLEncoder进行编码，明确指定字符集
			val encodedFilename = URLEncoder.encode(finalFilename, "utf-8");
			// For example, "my song.mp3" encodes to "my+song.mp3", and the replace turns it into
			// "my%20song.mp3", the percent form that filename* expects.
			val contentDisposition = "attachment;filename*=UTF-8''" + encodedFilename.replace("+", "%20");

			// On this path the rest of the request path is ignored; the target comes only from
			// args.uri, and the MIME type only from args.ext.
			if (filePath.startsWith("/content_uri/")) {
				var mimeType = ""
				if (ext.length > 0) {
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "";
				}
				if (mimeType.length == 0) {
					mimeType = "application/octet-stream"
				}
				val contentStr = args.getString("uri");
				if (contentStr == null || contentStr.length == 0) {
					throw Exception("param args.uri is empty");
				}
				val uri = Uri.parse(contentStr);
				// 只提供媒体库中的文件
				if (uri.authority != MediaStore.AUTHORITY) {
					// Only URIs whose authority is MediaStore are served; any other provider gets
					// 403.
					return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Forbidden");
				}
				val activity = UTSAndroid.getUniActivity()
				val inputStream = activity!!.getContentResolver().openInputStream(uri)
				// A chunked reply is used because a stream gives no length, so this path ignores
				// Range headers.
				val response = newChunkedResponse(Response.Status.OK, mimeType, inputStream)
				response.addHeader("Content-Disposition", contentDisposition);
				return response;
			}

			val file = File(filePath)
			// 只提供App的files、cache文件夹和外部存储中的文件
			val activity = UTSAndroid.getUniActivity()!!
			val roots = arrayOf(activity.filesDir, activity.cacheDir, Environment.getExternalStorageDirectory())
			val canonicalPath = file.canonicalPath
			// canonicalPath resolves ".." and symlinks before the check, and the added separator
			// stops a root such as /x/files from matching /x/files2/a; a root directory itself is
			// rejected.
			if (roots.none { canonicalPath.startsWith(it.canonicalPath + File.separator) }) {
				return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Forbidden");
			}
			// This runs after the root check, so a missing path outside the roots gets 403 rather
			// than 404.
			if (!file.exists()) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found");
			}

			// 获取文件MIME类型
			val mimeType = getMimeType(file);

			// 处理大文件分块传输
			val fileSize = file.length();
			val rangeHeader = session.headers["range"]; // 断点续传 | 如 Range: bytes=1355183-
			var start = 0L;
			var end = fileSize - 1;

			// "bytes=1355183-" splits into ["1355183", ""], so end stays at the last byte;
			// "bytes=-500" or "0-1,5-9" fails toLong and falls back to the whole file.
			if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
				val range = rangeHeader.substring(6);
				val ranges = range.split("-");
				try {
					start = ranges.get(0).toLong();
					if (ranges.size > 1 && ranges.get(1).length > 0) {
						end = ranges.get(1).toLong();
					}
					// 验证范围
					if (start > end || start < 0 || end >= fileSize) {
						throw Exception("Invalid range header");
					}
				} catch (e: Exception) {
					// Any parse or bounds failure resets to the whole file instead of answering
					// 416.
					start = 0L;
					end = fileSize - 1;
				}
			}

			val inputStream = FileInputStream(file);
			if (start > 0) {
				// Skipping moves the stream to the first requested byte, so the body starts at
				// start.
				inputStream.skip(start)
			}
			// With fileSize 1000 and "bytes=200-499", the length is 300 and Content-Range reads
			// "bytes 200-499/1000".
			val contentLength = end - start + 1;
			val response: Response;

			if (rangeHeader != null) {
				response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, inputStream, contentLength)
				response.addHeader("Content-Range", "bytes $start-$end/$fileSize");
			} else {
				response = newFixedLengthResponse(Response.Status.OK, mimeType, inputStream, fileSize)
			}
			response.addHeader("Accept-Ranges", "bytes");
			// 添加Content-Disposition头，指定下载文件名
			response.addHeader("Content-Disposition", contentDisposition);
			return response;
		} catch (e: Exception) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Server error | " + e.message);
		}
	}

	private fun getMimeType(file: File): String {
		// A name with no extension gives "", which maps to null and falls back to octet-stream.
		val extension = file.extension.lowercase(Locale.ROOT);
		val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
		return  mimeType ?: "application/octet-stream";
	}

}
