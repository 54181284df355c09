/*
 * Connects JavaScript running in a WebView page to native network logging. getNetworkMonitorScript
 * builds a script that wraps the page's XMLHttpRequest and fetch. Each finished request goes to
 * onLogReceived as a JSON string, and each failed one goes to onLogFailed as short text. Both
 * calls go through the object the page sees under JS_INTERFACE_NAME. onLogReceived turns the JSON
 * into a NetworkLogModel.Builder with the mapper and passes it to the delegate, while onLogFailed
 * forwards the text unchanged. Nothing arrives here unless the script has been injected into the
 * page and this object has been exposed under that name.
 */
package ai.belmetor.library.webview.networking

import ai.belmetor.library.map.Mapper
import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator
import ai.belmetor.library.networkinterception.delegate.validate.BodyOmittedMessage
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.getOrLogAndReport

import android.webkit.JavascriptInterface

/**
 * Holds no state beyond the delegate and mapper. A message becomes a log only when the mapper
 * yields a non-null builder; anything else is dropped after logging, and nothing is sent back to
 * the page.
 */
class NetworkLogJsInterfaceBridge(
    private val delegate: NetworkLogDelegate,
    private val mapper: Mapper<String, NetworkLogModel.Builder?>
) {

    /**
     * The annotation is what makes this method callable from page JavaScript, and such calls
     * arrive on a WebView background thread, not the main thread. Only request_complete messages
     * arrive here: the script keeps request_start to itself, so each request is logged once.
     */
    @JavascriptInterface
    fun onLogReceived(json: String) {
        // runCatching catches a thrown mapper exception, and null is given as the fallback for
        // getOrLogAndReport. So a parse failure and a null result from the mapper both fall into
        // the elvis branch below. With NetworkLogJsonMapper, a missing url or startTime, a
        // negative startTime or malformed JSON all give null.
        val builder = runCatching { mapper.map(json) }.getOrLogAndReport(
            null,
            "Failed to parse network log",
            true
        ) ?: run {
            // The same message is logged for every rejected payload; the JSON text itself is not
            // written to the log.
            BelmetorSDKLogger.e("Belmetor-WebView", "Something error while parsing json")
            // run is inline, so this return leaves onLogReceived itself and the delegate is not
            // called for this message.
            return
        }
        // With NetworkLogBridgeDelegate as the delegate, the builder is handed to the processor as
        // both the started and the finished request, so the page never needs to send a separate
        // start event.
        delegate.onNetworkLogReceived(builder)
    }

    /**
     * The script calls this for request_error events and when stringifying or sending a message
     * throws. The text is the first of these that applies: 'server_error' when serverErrorMessage
     * is true, a string serverErrorMessage, errorDomain, 'HTTP ' plus a finite responseCode, or
     * 'request_error'. Error data carries no responseCode, so an XHR timeout arrives as 'timeout',
     * an aborted XHR as 'abort', and a rejected fetch as the error's name, such as 'TypeError'. A
     * throw while sending gives 'Bridge Error: ' plus the error text.
     */
    @JavascriptInterface
    fun onLogFailed(errorMessage: String) {
        // Only the text is forwarded, so a failed request produces no network log, just the
        // delegate's error report. HTTP error statuses are not failures here, because they arrive
        // through load or a resolved fetch as request_complete.
        delegate.onNetworkLogFailed(errorMessage)
    }

    /**
     * The body limit and its message are read at each call to getNetworkMonitorScript rather than
     * stored. A script built after a configuration change carries the new limit, while a page
     * already running keeps the values it was built with.
     */
    companion object {
        /**
         * The script reads window.${JS_INTERFACE_NAME}, so this object must be exposed to the page
         * under exactly this name. If it is missing, the script warns on the console and drops
         * every message.
         */
        const val JS_INTERFACE_NAME = "network_log"

        // Max allowed body size (in bytes)
        private val MAX_BODY_SIZE_BYTES: Long
            get() = NetworkInterceptionExternalServiceLocator.getConfigurationProvider().v2MaxAllowedBodySizeBytes

        /**
         * The returned text is placed inside a double-quoted JavaScript string literal, so it must
         * not contain an unescaped double quote, backslash or line break, or the whole script
         * fails to parse.
         */
        private fun formatMaxBodySize(): String {
            // In the script, a body that looks like a file is replaced by the file placeholder;
            // otherwise it is replaced by this message when its size is above MAX_BODY_SIZE. A
            // size of 0 or null skips the size check. For example, with a limit of 1000, a
            // 1500-character text body is replaced and a 900-character one is sent whole.
            return BodyOmittedMessage.omittedMessage(MAX_BODY_SIZE_BYTES)
        }

        /**
         * Builds a new script string on each call, with the limit, its message and the bridge name
         * filled in. A window flag makes a second injection into the same page do nothing. Only
         * requests started after the script runs are seen, since it wraps window.XMLHttpRequest
         * and window.fetch for later calls. notifyNative drops request_start messages after they
         * are built, so each request reaches native code once, as request_complete or
         * request_error.
         */
        fun getNetworkMonitorScript(): String {
            // The XHR wrapper stores header names in lower case, keeps method and URL from open
            // and the body from send, and reports on load, error, abort or timeout. It reads the
            // response body only for an empty or 'text' responseType. The fetch wrapper returns
            // the response at once and reads a clone's text in a detached task, skipping file-like
            // responses; if that yields size 0, it falls back to Content-Length. Fetch errors are
            // reported and rethrown. gqlQueryName comes from data.operationName in a JSON
            // response, and serverErrorMessage is true when the response's errors array is
            // non-empty.
            return """
(function() {
  // Idempotency guard - prevent duplicate initialization
  if (window.__belmetor_network_monitor_initialized) {
    return;
  }
  window.__belmetor_network_monitor_initialized = true;

  class WebViewNetworkMonitor {
  constructor() {
    // File handling configuration
    this.FILE_CONTENT_PLACEHOLDER = "multipart body was omitted";
    this.MAX_BODY_SIZE = ${MAX_BODY_SIZE_BYTES};
    this.SIZE_EXCEEDED_PLACEHOLDER = "${formatMaxBodySize()}";
    this.setupXHRMonitoring(); // Complementary monitoring for XHR/fetch
   //this.setupPerformanceMonitoring();  
    }

  setupPerformanceMonitoring() {
    // Process existing entries immediately
    this.processExistingEntries();

    // Set up observer for new entries
    if (window.PerformanceObserver) {
      const observer = new PerformanceObserver((list) => {
        list.getEntries().forEach(entry => {
          this.processResourceTimingEntry(entry);
        });
      });

      // Start observing resource timing entries
      observer.observe({ entryTypes: ['resource'] });
    }
  }

  processExistingEntries() {
    // Get all existing resource timing entries
    const entries = performance.getEntriesByType('resource');
    entries.forEach(entry => {
      this.processResourceTimingEntry(entry);
    });
  }

  processResourceTimingEntry(entry) {
     const data = {
      url: entry.name,
      method: this.getRequestMethod(entry),
      requestBodySize: entry.transferSize || 0,
      responseBodySize: entry.encodedBodySize || 0,
      responseCode: this.getResponseStatus(entry),
      startTime: entry.startTime,
      duration: entry.duration,
      // initiatorType: entry.initiatorType,
      // nextHopProtocol: entry.nextHopProtocol,
      // timing: {
      //   dnsLookup: entry.domainLookupEnd - entry.domainLookupStart,
      //   tcpConnection: entry.connectEnd - entry.connectStart,
      //   sslNegotiation: entry.secureConnectionStart ?
      //     entry.connectEnd - entry.secureConnectionStart : 0,
      //   timeToFirstByte: entry.responseStart - entry.requestStart,
      //   contentDownload: entry.responseEnd - entry.responseStart,
      //   total: entry.duration,
      // },
      // performance: {
      //   navigationType: performance.navigation.type,
      //   redirectCount: performance.navigation.redirectCount,
      //   pageLoadTime: performance.timing.loadEventEnd - performance.timing.navigationStart,
      // },

    };
    this.notifyNative({
      type: 'network',
      event: 'resource_timing',
      data: data,
    });
  }

  setupXHRMonitoring() {
    // Override XMLHttpRequest for additional details
    const originalXHR = window.XMLHttpRequest;
    const self = this;

    window.XMLHttpRequest = function () {
      const xhr = new originalXHR();

      // ===== Track request metadata =====
      xhr._requestHeaders = {};
      const originalSetRequestHeader = xhr.setRequestHeader;
      xhr.setRequestHeader = function (name, value) {
        // Store a lower-cased copy to avoid key duplicates due to case
        xhr._requestHeaders[name.toLowerCase()] = value;
        return originalSetRequestHeader.call(this, name, value);
      };

      const originalOpen = xhr.open;
      const originalSend = xhr.send;

      xhr.open = function (method, url) {
        this._method = method;
        this._url = url;
        return originalOpen.apply(this, arguments);
      };

      xhr.send = function (body) {
        this._requestBody = body;
        this._requestBodySize = self.getBodySize(body);
        const startTime = Date.now();

        // Notify request start (mirrors fetch behaviour)
        self.notifyNative({
          type: 'network',
          event: 'request_start',
          data: {
            url: this._url,
            method: this._method,
             requestBody: self.getSanitizedBody(
              this._requestBody, 
              self.isFileUpload(this._requestHeaders, this._requestBody),
              this._requestBodySize
            ),
            requestBodySize: this._requestBodySize,
            requestHeaders: this._requestHeaders,
            startTime,
          },
        }); 
        const notifyComplete = () => {
          const duration = Date.now() - startTime;
          // responseText throws for a json, blob or arraybuffer responseType, so only text bodies are read.
          const responseBody = this.responseType === '' || this.responseType === 'text' ? this.responseText : null;
          const responseBodySize = responseBody ? responseBody.length : 0;
          const isFileResponse = self.isFileDownload(
            this.getResponseHeader('Content-Type'), 
            parseResponseHeaders(this.getAllResponseHeaders())
          );

          self.notifyNative({
            type: 'network',
            event: 'request_complete',
            data: {
              url: this._url,
              method: this._method,
              requestBody: self.getSanitizedBody(
                this._requestBody, 
                self.isFileUpload(this._requestHeaders, this._requestBody),
                this._requestBodySize
              ),
              requestBodySize: this._requestBodySize,
              requestHeaders: this._requestHeaders,
              responseBody: self.getSanitizedBody(responseBody, isFileResponse, responseBodySize),
              responseBodySize,
              responseCode: this.status,
              responseHeaders: parseResponseHeaders(this.getAllResponseHeaders()),
              contentType: this.getResponseHeader('Content-Type'),
              errorDomain: null,
              errorCode: null,
              startTime,
              duration,
              gqlQueryName: self.extractGQLQueryName(responseBody),
              serverErrorMessage: self.extractServerError(responseBody),
            },
          });
        };

        const notifyError = (evtType) => {
          const duration = Date.now() - startTime;
          self.notifyNative({
            type: 'network',
            event: 'request_error',
            data: {
              url: this._url,
              method: this._method,
              requestBody: self.getSanitizedBody(
                this._requestBody, 
                self.isFileUpload(this._requestHeaders, this._requestBody),
                this._requestBodySize
              ),
              requestBodySize: this._requestBodySize,
              requestHeaders: this._requestHeaders,
              errorDomain: evtType,
              errorCode: this.status || null,
              startTime,
              duration,
            },
          });
        };

        this.addEventListener('load', () => notifyComplete());
        this.addEventListener('error', () => notifyError('error'));
        this.addEventListener('abort', () => notifyError('abort'));
        this.addEventListener('timeout', () => notifyError('timeout'));

        return originalSend.apply(this, arguments);
      };

      // Utility for parsing raw response headers into an object
      function parseResponseHeaders(raw) {
        const headers = {};
        if (!raw) return headers;
        raw.trim().split(/\r?\n/).forEach(line => {
          const index = line.indexOf(':');
          if (index > -1) {
            const key = line.slice(0, index).trim();
            const val = line.slice(index + 1).trim();
            headers[key] = val;
          }
        });
        return headers;
      }

      return xhr;
    };

    // Override fetch
    const originalFetch = window.fetch;
    window.fetch = async function (input, init = {}) {
      const startTime = Date.now();
      const url = typeof input === 'string' ? input : input.url;
      const method = init.method || (typeof input === 'string' ? 'GET' : input.method);
      const requestBody = init.body;
      const requestBodySize = self.getBodySize(requestBody);
      const isFileRequest = self.isFileUpload(init.headers || {}, requestBody);
      // Notify request start
      self.notifyNative({
        type: 'network',
        event: 'request_start',
        data: {
          url,
          method,
          requestBody: self.getSanitizedBody(requestBody, isFileRequest, requestBodySize),
          requestBodySize,
          requestHeaders: init.headers || {},
          startTime,
        },
      }); 
      

      try {
        const response = await originalFetch.apply(this, arguments);

        const contentType = response.headers.get('Content-Type');
        const responseHeaders = Object.fromEntries(response.headers.entries());
        const isFileResponse = self.isFileDownload(contentType, responseHeaders);

        // The body is read and logged after the response is handed back, so a streaming or long body
        // never holds up the page's fetch.
        (async () => {
          // Clone response so we can read body without consuming it
          let responseBody = null;
          let responseBodySize = 0;
        
          if (!isFileResponse) {
              try {
                responseBody = await response.clone().text();
                responseBodySize = responseBody.length;
              } catch (_) {
                // ignore body parsing errors (e.g. non-text / streaming)
              }
          }

          if (responseBodySize === 0) {
             const len = response.headers.get('Content-Length');
             if (len) responseBodySize = parseInt(len, 10);
          }

          const gqlQueryName = self.extractGQLQueryName(responseBody);
          const duration = Date.now() - startTime;

          self.notifyNative({
            type: 'network',
            event: 'request_complete',
            data: {
              url,
              method,
              requestBody: self.getSanitizedBody(requestBody, isFileRequest, requestBodySize),
              requestBodySize,
              responseBody: self.getSanitizedBody(responseBody, isFileResponse, responseBodySize),
              responseBodySize,
              responseCode: response.status,
              requestHeaders: init.headers || {},
              responseHeaders: responseHeaders,
              contentType,
              startTime,
              duration,
              gqlQueryName,
              serverErrorMessage: self.extractServerError(responseBody),
              errorDomain: null,
              errorCode: null,
            },
          });
        })();

        return response;
      } catch (error) {
        const duration = Date.now() - startTime;


        self.notifyNative({
          type: 'network',
          event: 'request_error',
          data: {
            url,
            method,
            requestBody: self.getSanitizedBody(requestBody, isFileRequest, requestBodySize),
            requestBodySize,
            errorDomain: error.name,
            errorCode: error.code,
            requestHeaders: init.headers || {},
            startTime,
            duration,
          },
        });

        throw error;
      }
    };
  }

  getRequestMethod(entry) {
    return entry.requestMethod || 'GET';
  }

  getResponseStatus(entry) {
    return entry.responseStatus || 200;
  }

  extractGQLQueryName(responseBody) {
    try {
      const data = JSON.parse(responseBody);
      return data?.data?.operationName || null;
    } catch (e) {
      return null;
    }
  }

  extractServerError(responseBody) {
    try {
      const data = JSON.parse(responseBody);
      return data?.errors && data.errors?.length > 0;
    } catch (e) {
      return null;
    }
  }

  // Robust body size calculator for common body types
  getBodySize(body) {
    if (!body) return 0;
    if (typeof body === 'string') return body.length;
    if (body instanceof Blob) return body.size;
    if (body instanceof ArrayBuffer) return body.byteLength;
    if (body instanceof FormData) {
      let size = 0;
      body.forEach(value => {
        if (typeof value === 'string') {
          size += value.length;
        } else if (value instanceof Blob) {
          size += value.size;
        }
      });
      return size;
    }
    if (body instanceof URLSearchParams) return body.toString().length;
    try {
      return JSON.stringify(body).length;
    } catch (_) {
      return 0;
    }
  }

  // Helper methods to detect and handle file operations
  isFileUpload(headers, body) {
    // Check for file upload indicators
    const contentType = headers['content-type'] || headers['Content-Type'] || '';
    return contentType.includes('multipart/form-data') || 
           contentType.includes('application/octet-stream') ||
           (body instanceof FormData && this.hasFileInFormData(body));
  }

  isFileDownload(contentType, responseHeaders) {
    // Check for file download indicators
    const contentTypeHeader = contentType || '';
    const contentDisposition = responseHeaders['content-disposition'] || responseHeaders['Content-Disposition'] || '';
    
    return contentTypeHeader.includes('application/octet-stream') ||
           contentTypeHeader.includes('application/pdf') ||
           contentTypeHeader.includes('image/') ||
           contentTypeHeader.includes('video/') ||
           contentTypeHeader.includes('audio/') ||
           contentDisposition.includes('attachment') ||
           contentDisposition.includes('filename');
  }

  hasFileInFormData(formData) {
    // Check if FormData contains file objects
    let hasFile = false;
    formData.forEach(value => {
      if (value instanceof File || value instanceof Blob) {
        hasFile = true;
      }
    });
    return hasFile;
  }

  getSanitizedBody(body, shouldExclude, bodySize = null) {
    // First check if it should be excluded (file handling)
    if (shouldExclude) {
      return this.FILE_CONTENT_PLACEHOLDER;
    }
    
    // Then check size limit using the provided bodySize
    if (bodySize && bodySize > this.MAX_BODY_SIZE) {
      return this.SIZE_EXCEEDED_PLACEHOLDER;
    }
    
    return body;
  }

  // >>> UPDATED: centralized bridge call here
  notifyNative(message) {
  const bridge = window.${JS_INTERFACE_NAME}; 
  if (!bridge) { try { console.warn('Belmetor-WebView: native bridge not available'); } catch(_){}; return; }
    // request_start carries no response; each request's log is made from its request_complete.
    if (message && message.event === 'request_start') return;
    try {
      const jsonStr = JSON.stringify(message);
        if (message && message.event === 'request_error') {
        const d = (message && message.data) || {};
        const code = Number(d.responseCode);
        const errorText =
        (d.serverErrorMessage === true
        ? 'server_error'
        : (typeof d.serverErrorMessage === 'string' ? d.serverErrorMessage : null)) ||
        d.errorDomain ||
        (Number.isFinite(code) ? 'HTTP ' + code : 'request_error');
        if (window.${JS_INTERFACE_NAME} && window.${JS_INTERFACE_NAME}.onLogFailed) {
          window.${JS_INTERFACE_NAME}.onLogFailed(errorText);
        }
      } else {
        if (window.${JS_INTERFACE_NAME} && window.${JS_INTERFACE_NAME}.onLogReceived) {
          window.${JS_INTERFACE_NAME}.onLogReceived(jsonStr);
        }
      }
    } catch (e) {
      if (bridge && bridge.onLogFailed) {
          bridge.onLogFailed("Bridge Error: " + e.toString());
      }
    }
  }
}

  const networkMonitor = new WebViewNetworkMonitor();
})();
"""
        }
    }
}
