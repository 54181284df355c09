/*
 * Receives calls from the tracker script that runs inside a WebView and turns them into recorded
 * steps. The script sends taps, long presses, swipes and scrolls to handleUserStep, page
 * navigation to handleNavigation, and messages about missing bridge functions to handleError. A
 * user step goes to both the steps recorder and the repro-steps captor, while navigation goes only
 * to the repro-steps captor. Every name is built from the current native view name plus the page
 * title, so both sinks describe the same moment. The script finds this object as
 * window.UserStepsTracker, so it must be registered under that name.
 */
package ai.belmetor.library.webview.interactions

import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.model.UserStep
import ai.belmetor.library.tracking.UserStepsRecorder
import ai.belmetor.library.usersteps.UserStepsMessageGenerator
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.visualusersteps.ReproStepsCaptor

import android.webkit.JavascriptInterface

/**
 * The view-name provider is called again for every incoming event rather than captured once, so
 * each step is labelled with whichever native view is current when the call arrives.
 */
internal class UserInteractionsJSInterface(
    private val reproStepsCaptor: ReproStepsCaptor,
    private val trackingStepsProvider: UserStepsRecorder,
    private val currentViewNameProvider: () -> String,
) {

    /**
     * Builds the shorter label used for repro steps by keeping only the part after the last dot of
     * the native name, so "com.app.MainActivity" with title "Checkout" gives "MainActivity -
     * Checkout". A name without a dot is kept whole.
     */
    private fun screenName(webpageTitle: String?): String {
        // A null title happens when the page has no title, because the script sends document.title
        // || null.
        val webpageTitleProvided = webpageTitle ?: "WebviewNameUndefined"
        val nativeViewName = currentViewNameProvider.invoke().substringAfterLast('.')

        return "$nativeViewName - $webpageTitleProvided"
    }

    /**
     * Builds the full-length label used for user steps, so "com.app.MainActivity" with no title
     * gives "com.app.MainActivity - WebviewNameUndefined".
     */
    private fun viewName(webpageTitle: String?): String {
        val webpageTitleProvided = webpageTitle ?: "WebviewNameUndefined"
        val nativeViewName = currentViewNameProvider.invoke()

        return "$nativeViewName - $webpageTitleProvided"
    }

    @Suppress("unused")
    @JavascriptInterface
    fun handleUserStep(
        type: String,
        elementName: String,
        timestamp: Long,
        title: String?,
    ) { runCatching {
        // Both labels are derived from the same title. The short one goes to the repro-steps
        // captor and the full one goes to the recorder, as described at 19 and 26.
        val screenName = screenName(title)
        val viewName = viewName(title)

        // Send step to user steps
        trackingStepsProvider.logStep(
            UserStep().apply {
                // The timestamp is the page's Date.now() value in epoch milliseconds, not a native
                // clock reading. For a long press it is the touch-start time, and for a swipe it
                // is the touch-end time.
                this.timeStamp = timestamp
                // The type is the raw string from the script, one of TAP, LONG_PRESS, SWIPE or
                // SCROLL. It is used unchanged for the message, the args and the repro step.
                this.type = type
                this.logSource = 0
                // The message text combines the step type, the element name and the full view
                // label, so the recorder shows which web element was touched and in which native
                // view.
                this.message =
                    UserStepsMessageGenerator.generateUserActionStepMessage(type, elementName, null, null, viewName)
                // The args carry the same type, element name and full view label, so the
                // structured form and the message stay consistent.
                this.args = UserStep.Args(
                    type,
                    null,
                    elementName,
                    viewName,
                )
            },
        )

        // Send step to repro-steps
        reproStepsCaptor.addVisualUserStep(type, screenName, elementName, null, 0)
    }.runOrLogAndReport("Failed to handle user step from WebView: ", tag = LOG_TAG) }

    /**
     * The script calls this once when navigation tracking is set up, then after each
     * history.pushState or replaceState call and on every popstate event. The full view label is
     * passed in the position that holds the element name for user steps.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun handleNavigation(title: String?) { runCatching {
        reproStepsCaptor.addVisualUserStep(
            "WEB_VIEW_NAVIGATION",
            screenName(title),
            viewName(title),
            null,
            0,
        )
    }.runOrLogAndReport("Failed to handle navigation from WebView: ", tag = LOG_TAG) }

    /**
     * The script calls this when it finds the bridge but not the function it needs, which happens
     * when the page is newer than the native side.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun handleError(message: String) {
        // The message is wrapped in an Exception so it can be reported as a non-fatal error with
        // the same text, along with the log tag.
        val exception = Exception(message)
        IBGDiagnostics.reportNonFatalAndLog(
            exception,
            message,
            LOG_TAG,
        )
    }

    /**
     * Inside the script, ${'$'} makes Kotlin emit a literal dollar sign, so JS template literals
     * survive. The script guards on window.__belmetor_user_steps_tracker, so repeated injection only
     * finishes a navigation setup that was deferred because the bridge was absent. The tracker is
     * created right away once the document is complete; otherwise it is created on "load".
     */
    companion object {
        /**
         * The tracker script looks up window.UserStepsTracker before every call and skips the call
         * if it is absent. If the interface is attached under any other name, the script receives
         * no steps.
         */
        const val JS_INTERFACE_NAME = "UserStepsTracker"

        /**
         * This script is responsible for tracking user interactions and navigation in the webview.
         * It is injected into the webview and will be executed on every page load.
         * It registers event listeners for user interactions and sends the data to the native layer
         * via the `UserStepsTracker` interface.
         */
        fun trackerScript() = """

(function() {
  // Idempotency guard - if tracker exists, just complete pending setup
  if (window.__belmetor_user_steps_tracker) {
    // Tracker exists from previous injection, check if navigation setup is pending
    var tracker = window.__belmetor_user_steps_tracker;
    if (!tracker._navigationSetup && window.UserStepsTracker) {
      tracker.setupNavigationTracking();
      tracker._navigationSetup = true;
    }
    return;
  }

  class WebViewUserStepsTracker {
  constructor() {
    // ===== Configurable thresholds =====
    this.longPressThreshold = 600; // ms
    this.swipeMinDistance = 30; // px
    this.scrollThrottleInterval = 500; // ms

    // ===== Internal mutable state =====
    this._touchStartData = null; // {x, y, time}

    // ===== Initialize listeners =====
    this._navigationSetup = false;
    this.registerInteractionListeners();
    // Only setup navigation tracking if bridge is ready
    if (window.UserStepsTracker) {
      this.setupNavigationTracking();
      this._navigationSetup = true;
    }
  }

  // =====================
  // Interaction listeners
  // =====================

  registerInteractionListeners() {
    // Tap – use capture phase to catch early
    document.addEventListener('click', (e) => this.handleTap('TAP', e), { capture: true, passive: true });
    
    // Touch gesture handling (long-press, swipe)
    document.addEventListener('touchstart', (e) => this.onTouchStart(e), { capture: true, passive: true });
    document.addEventListener('touchmove', (e) => this.onTouchMove(e), { capture: true, passive: true });
    document.addEventListener('touchend', (e) => this.onTouchEnd(e), { capture: true, passive: true });
    document.addEventListener('touchcancel', () => { if (this._touchStartData) clearTimeout(this._touchStartData.longPressTimer); this._touchStartData = null; }, { capture: true, passive: true });
    
    // Scroll – throttled to avoid spamming
    window.addEventListener(
      'scroll',
      this.throttle(() => {
        const timestamp = Date.now();
        this.sendStep('SCROLL', 'WINDOW', timestamp, {
          x: window.scrollX,
          y: window.scrollY,
        });
      }, this.scrollThrottleInterval),
      { capture: true, passive: true },
    );
  }

  handleTap(stepType, event) {
    const timestamp = Date.now();
    this.sendStep(stepType, this.getElementName(event.target), timestamp, {
      x: event.clientX,
      y: event.clientY,
    });
  }

  onTouchStart(e) {
    if (e.touches.length !== 1) return;
    const touch = e.touches[0];
    this._touchStartData = {
      x: touch.clientX,
      y: touch.clientY,
      time: Date.now(),
      target: e.target,
      longPressTimer: setTimeout(() => {
        this.sendStep('LONG_PRESS', this.getElementName(e.target), this._touchStartData.time, {
          x: this._touchStartData.x,
          y: this._touchStartData.y,
        });
        this._touchStartData.longPressTimer = null;
      }, this.longPressThreshold),
    };
  }

  onTouchMove(e) {
    if (!this._touchStartData) return;
    if (e.touches.length === 0) return;
    
    const touch = e.touches[0];
    const dx = touch.clientX - this._touchStartData.x;
    const dy = touch.clientY - this._touchStartData.y;
    const distance = Math.hypot(dx, dy);

    if (distance > 10 && this._touchStartData.longPressTimer) {
      clearTimeout(this._touchStartData.longPressTimer);
      this._touchStartData.longPressTimer = null;
    }
  }

  onTouchEnd(e) {
    if (!this._touchStartData) return;
    if (e.changedTouches.length === 0) return;
    
    if (this._touchStartData.longPressTimer) {
      clearTimeout(this._touchStartData.longPressTimer);
      this._touchStartData.longPressTimer = null;
    }

    const touchEndTime = Date.now();
    const touch = e.changedTouches[0];
    const dx = touch.clientX - this._touchStartData.x;
    const dy = touch.clientY - this._touchStartData.y;
    const distance = Math.hypot(dx, dy);
    const duration = touchEndTime - this._touchStartData.time;

    if (distance > this.swipeMinDistance && duration < 1000) {
      this.sendStep('SWIPE', this.getElementName(this._touchStartData.target), touchEndTime, {
        x: touch.clientX,
        y: touch.clientY,
      });
    }

    this._touchStartData = null;
  }

  // ================
  // Navigation track
  // ================
  setupNavigationTracking() {
    const sendNavigation = () => { this.sendNavigation(); };

    sendNavigation();

    const wrapHistoryFn = (fnName) => {
      const original = history[fnName];
      history[fnName] = function () {
        const result = original.apply(this, arguments);
        sendNavigation();
        return result;
      };
    };
    wrapHistoryFn('pushState');
    wrapHistoryFn('replaceState');

    window.addEventListener('popstate', sendNavigation);
  }

  throttle(fn, interval) {
    let lastCall = 0;
    let timeoutId = null;
    return (...args) => {
      const now = Date.now();
      const remaining = interval - (now - lastCall);
      if (remaining <= 0) {
        if (timeoutId) {
          clearTimeout(timeoutId);
          timeoutId = null;
        }
        lastCall = now;
        fn.apply(this, args);
      } else if (!timeoutId) {
        timeoutId = setTimeout(() => {
          lastCall = Date.now();
          timeoutId = null;
          fn.apply(this, args);
        }, remaining);
      }
    };
  }

  getElementName(el) {
    if (!el) return 'UNKNOWN';
    if (el.dataset && el.dataset.testid) return el.dataset.testid;
    if (el.id) return `#${'$'}{el.id}`;
    return el.tagName;
  }
  
  sendStep(stepType, elementName, timestamp, position = null, title = document.title || null) {
    if(!this.checkNativeInterfaceFunction('handleUserStep')) return;

    window.UserStepsTracker.handleUserStep(stepType, elementName, timestamp, title);
  }

  sendNavigation(title = document.title || null) {
    if(!this.checkNativeInterfaceFunction('handleNavigation')) return;

    window.UserStepsTracker.handleNavigation(title);
  }

  checkNativeInterfaceFunction(functionName) {
    if (!window.UserStepsTracker) {
      console.warn('Belmetor-WebView: Native interface (UserStepsTracker) not available');
      return false;
    }

    if (typeof window.UserStepsTracker[functionName] === 'function') return true;
    let message = `Belmetor-WebView: Function (${'$'}{functionName}) not available in native interface (UserStepsTracker)`;

    if(typeof window.UserStepsTracker.handleError !== 'function'){
      console.warn(message);
      return false;
    }

    window.UserStepsTracker.handleError(message);
    return false;
  }
}

  // Store instance globally for idempotency guard to access
  if (document.readyState === 'complete') {
    window.__belmetor_user_steps_tracker = new WebViewUserStepsTracker();
  } else {
    window.addEventListener("load", () => {
      window.__belmetor_user_steps_tracker = new WebViewUserStepsTracker();
    });
  }
})();

        """.trimIndent()

        /**
         * This tag is shared by all three handlers, so bridge failures and reported script errors
         * appear together under one log tag.
         */
        private const val LOG_TAG = "Belmetor-WebView"
    }
}
