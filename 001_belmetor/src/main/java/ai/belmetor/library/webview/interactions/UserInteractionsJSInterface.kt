/*
 * Bridges a user-steps tracker script running inside a WebView to the native step recorders. The
 * companion holds the script and the global name it expects, window.UserStepsTracker. The page
 * calls back into the three annotated methods with taps, long presses, swipes, scrolls and
 * debounced navigations. Each callback turns the page title and the current native view name into
 * screen and view labels, then records a text step, a visual repro step, or both.
 */
package ai.belmetor.library.webview.interactions

import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.model.UserStep
import ai.belmetor.library.tracking.TrackingStepsProvider
import ai.belmetor.library.usersteps.UserStepsMessageGenerator
import ai.belmetor.library.util.extenstions.runOrLogAndReport
import ai.belmetor.library.visualusersteps.ReproStepsCaptor
import android.webkit.JavascriptInterface

class UserInteractionsJSInterface(
    private val reproStepsCaptor: ReproStepsCaptor,
    private val trackingStepsProvider: TrackingStepsProvider,
    private val currentViewNameProvider: () -> String,
) {
    /**
     * Inside the script, a LONG_PRESS fires when a single finger stays down 600 ms without moving
     * more than 10 px, and it keeps the start time and coordinates. A SWIPE needs more than 30 px
     * of travel in under 1000 ms; for example, a touch from (100,100) to (100,150) in 400 ms
     * travels 50 px and sends SWIPE with the end point and end time. Scroll steps are throttled to
     * at most one per 500 ms, and the trailing call still fires. Navigations wait 150 ms, and a
     * newer one cancels the older: a pushState at 0 ms and a replaceState at 50 ms send a single
     * navigation at about 200 ms with the title current at that moment. The ${'$'} sequences
     * escape Kotlin templating, so the script receives real JS template literals.
     */
    companion object {
        /**
         * Must equal the global the script reads, window.UserStepsTracker. If the two differ,
         * every step is dropped with a console warning. Navigation hooks are installed only once
         * that global exists, and re-running the script completes that setup.
         */
        const val JS_INTERFACE_NAME = "UserStepsTracker"

        /**
         * Returns a self-contained JS tracker that supports:
         * - Tap / Long press / Swipe / Scroll detection
         * - Dynamic DOM support via single delegated listeners
         * - SPA navigation tracking (pushState / replaceState / popstate)
         * - Rapid-navigation deduplication (final-state wins)
         *
         * The tracker is idempotent (safe to inject multiple times).
         */
        fun getTrackerScript(): String =
            """
            |
            |(function() {
            |  // Idempotency guard - if tracker exists, just complete pending setup
            |  if (window.__belmetor_user_steps_tracker) {
            |    var tracker = window.__belmetor_user_steps_tracker;
            |    if (!tracker._navigationSetup && window.UserStepsTracker) {
            |      tracker.setupNavigationTracking();
            |      tracker._navigationSetup = true;
            |    }
            |    return;
            |  }
            |
            |  class WebViewUserStepsTracker {
            |    constructor() {
            |      // ===== Configurable thresholds =====
            |      this.longPressThreshold = 600; // ms
            |      this.swipeMinDistance = 30; // px
            |      this.scrollThrottleInterval = 500; // ms
            |
            |      // ===== Internal mutable state =====
            |      this._touchStartData = null;
            |
            |      // Navigation dedup state
            |      this._navId = 0;
            |      this._navTimer = null;
            |
            |      // ===== Initialize listeners =====
            |      this._navigationSetup = false;
            |      this.registerInteractionListeners();
            |
            |      if (window.UserStepsTracker) {
            |        this.setupNavigationTracking();
            |        this._navigationSetup = true;
            |      }
            |    }
            |
            |    // =====================
            |    // Interaction listeners
            |    // =====================
            |
            |    registerInteractionListeners() {
            |      document.addEventListener('click', (e) => this.handleTap('TAP', e), { capture: true, passive: true });
            |
            |      document.addEventListener('touchstart', (e) => this.onTouchStart(e), { capture: true, passive: true });
            |      document.addEventListener('touchmove', (e) => this.onTouchMove(e), { capture: true, passive: true });
            |      document.addEventListener('touchend', (e) => this.onTouchEnd(e), { capture: true, passive: true });
            |      document.addEventListener('touchcancel', () => { if (this._touchStartData) clearTimeout(this._touchStartData.longPressTimer); this._touchStartData = null; }, { capture: true, passive: true });
            |
            |      window.addEventListener(
            |        'scroll',
            |        this.throttle(() => {
            |          const timestamp = Date.now();
            |          this.sendStep('SCROLL', 'WINDOW', timestamp, {
            |            x: window.scrollX,
            |            y: window.scrollY,
            |          });
            |        }, this.scrollThrottleInterval),
            |        { capture: true, passive: true },
            |      );
            |    }
            |
            |    handleTap(stepType, event) {
            |      const timestamp = Date.now();
            |      this.sendStep(stepType, this.getElementName(event.target), timestamp, {
            |        x: event.clientX,
            |        y: event.clientY,
            |      });
            |    }
            |
            |    onTouchStart(e) {
            |      if (e.touches.length !== 1) return;
            |      const touch = e.touches[0];
            |    
            |      const startData = {
            |        x: touch.clientX,
            |        y: touch.clientY,
            |        time: Date.now(),
            |        target: e.target,
            |      };
            |    
            |      const longPressTimer = setTimeout(() => {
            |        this.sendStep('LONG_PRESS', this.getElementName(startData.target), startData.time, {
            |          x: startData.x,
            |          y: startData.y,
            |        });
            |      }, this.longPressThreshold);
            |    
            |      this._touchStartData = {
            |        ...startData,
            |        longPressTimer,
            |      };
            |    }
            |    
            |    onTouchMove(e) {
            |      if (!this._touchStartData) return;
            |      if (e.touches.length === 0) return;
            |
            |      const touch = e.touches[0];
            |      const dx = touch.clientX - this._touchStartData.x;
            |      const dy = touch.clientY - this._touchStartData.y;
            |      const distance = Math.hypot(dx, dy);
            |
            |      if (distance > 10 && this._touchStartData.longPressTimer) {
            |        clearTimeout(this._touchStartData.longPressTimer);
            |        this._touchStartData.longPressTimer = null;
            |      }
            |    }
            |
            |    onTouchEnd(e) {
            |      if (!this._touchStartData) return;
            |      if (e.changedTouches.length === 0) return;
            |
            |      if (this._touchStartData.longPressTimer) {
            |        clearTimeout(this._touchStartData.longPressTimer);
            |        this._touchStartData.longPressTimer = null;
            |      }
            |
            |      const touchEndTime = Date.now();
            |      const touch = e.changedTouches[0];
            |      const dx = touch.clientX - this._touchStartData.x;
            |      const dy = touch.clientY - this._touchStartData.y;
            |      const distance = Math.hypot(dx, dy);
            |      const duration = touchEndTime - this._touchStartData.time;
            |
            |      if (distance > this.swipeMinDistance && duration < 1000) {
            |        this.sendStep('SWIPE', this.getElementName(this._touchStartData.target), touchEndTime, {
            |          x: touch.clientX,
            |          y: touch.clientY,
            |        });
            |      }
            |
            |      this._touchStartData = null;
            |    }
            |
            |    // ==========================
            |    // Navigation (DEDUPED)
            |    // ==========================
            |
            |    scheduleNavigation() {
            |      const navId = ++this._navId;
            |
            |      if (this._navTimer) {
            |        clearTimeout(this._navTimer);
            |      }
            |
            |      this._navTimer = setTimeout(() => {
            |        if (navId === this._navId) {
            |          this.sendNavigation();
            |        }
            |      }, 150);
            |    }
            |
            |    setupNavigationTracking() {
            |      const schedule = () => this.scheduleNavigation();
            |
            |      // Initial navigation
            |      schedule();
            |
            |      const wrapHistoryFn = (fnName) => {
            |        const original = history[fnName];
            |        history[fnName] = (...args) => {
            |          const result = original.apply(history, args);
            |          schedule();
            |          return result;
            |        };
            |      };
            |
            |      wrapHistoryFn('pushState');
            |      wrapHistoryFn('replaceState');
            |
            |      window.addEventListener('popstate', schedule);
            |    }
            |
            |    // =====================
            |    // Utilities
            |    // =====================
            |
            |    throttle(fn, interval) {
            |      let lastCall = 0;
            |      let timeoutId = null;
            |
            |      return (...args) => {
            |        const now = Date.now();
            |        const remaining = interval - (now - lastCall);
            |
            |        if (remaining <= 0) {
            |          if (timeoutId) {
            |            clearTimeout(timeoutId);
            |            timeoutId = null;
            |          }
            |          lastCall = now;
            |          fn.apply(this, args);
            |        } else if (!timeoutId) {
            |          timeoutId = setTimeout(() => {
            |            lastCall = Date.now();
            |            timeoutId = null;
            |            fn.apply(this, args);
            |          }, remaining);
            |        }
            |      };
            |    }
            |
            |    getElementName(el) {
            |      if (!el) return 'UNKNOWN';
            |      if (el.dataset && el.dataset.testid) return el.dataset.testid;
            |      if (el.id) return `#${'$'}{el.id}`;
            |      return el.tagName;
            |    }
            |
            |    sendStep(stepType, elementName, timestamp, position = null, title = document.title || null) {
            |      if (!this.checkNativeInterfaceFunction('handleUserStep')) return;
            |
            |      window.UserStepsTracker.handleUserStep(stepType, elementName, timestamp, title);
            |    }
            |
            |    sendNavigation(title = document.title || null) {
            |      if (!this.checkNativeInterfaceFunction('handleNavigation')) return;
            |
            |      window.UserStepsTracker.handleNavigation(title);
            |    }
            |
            |    checkNativeInterfaceFunction(functionName) {
            |      if (!window.UserStepsTracker) {
            |        console.warn('Belmetor-WebView: Native interface (UserStepsTracker) not available');
            |        return false;
            |      }
            |
            |      if (typeof window.UserStepsTracker[functionName] === 'function') return true;
            |
            |      let message = `Belmetor-WebView: Function (${'$'}{functionName}) not available in native interface (UserStepsTracker)`;
            |
            |      if (typeof window.UserStepsTracker.handleError !== 'function') {
            |        console.warn(message);
            |        return false;
            |      }
            |
            |      window.UserStepsTracker.handleError(message);
            |      return false;
            |    }
            |  }
            |
            |  if (document.readyState === 'complete') {
            |    window.__belmetor_user_steps_tracker = new WebViewUserStepsTracker();
            |  } else {
            |    window.addEventListener('load', () => {
            |      if (window.__belmetor_user_steps_tracker) return;
            |      window.__belmetor_user_steps_tracker = new WebViewUserStepsTracker();
            |    });
            |  }
            |})();
            |
            """.trimMargin()
    }

    /**
     * Called from page JavaScript rather than from Kotlin code, on the WebView's bridge thread and
     * not the UI thread. The timestamp is the page's Date.now() in milliseconds, taken when the
     * gesture started for long presses and when it ended for swipes.
     */
    @JavascriptInterface
    fun handleUserStep(
        type: String,
        elementName: String,
        timestamp: Long,
        title: String?,
    ) {
        // Any exception from the providers or recorders is caught and logged with the given
        // prefix, so nothing is thrown back into the page.
        runCatching {
            // Keeps only the part after the last dot of the view name. For example,
            // "com.app.MainActivity" with the title "Checkout" gives "MainActivity - Checkout".
            val screenName = screenName(title)
            // Keeps the full view name, giving "com.app.MainActivity - Checkout" for the same
            // input. With a null title, both labels end in " - WebviewNameUndefined".
            val viewName = viewName(title)
            // The step is fully populated inside apply and only then handed to
            // trackingStepsProvider.addUserStep.
            UserStep().apply {
                this.timeStamp = timestamp
                this.type = type
                this.logSource = 0
                // The message is built from the step type, the element label sent by the script
                // and the full view name.
                this.message = UserStepsMessageGenerator.generateUserActionStepMessage(type, elementName, null, null, viewName)
                // Reads this.type, which was assigned a few lines above. Keep that assignment
                // before this one, or the args will carry the type's default value instead.
                this.args = UserStep.Args(this.type, null, elementName, viewName)
            }.also(trackingStepsProvider::addUserStep)
            // The visual step uses the short screen label, while the text step above uses the full
            // view label, so the two records name the same screen differently.
            reproStepsCaptor.addVisualUserStep(type, screenName, elementName, null, 0)
        }.runOrLogAndReport("Failed to handle user step from WebView: ", tag = "Belmetor-WebView")
    }

    /**
     * The script calls this with document.title only after 150 ms have passed with no further
     * pushState, replaceState or popstate. It also calls it once when tracking is first set up.
     */
    @JavascriptInterface
    fun handleNavigation(title: String?) {
        // Like handleUserStep, failures are logged and reported here instead of reaching the page.
        runCatching {
            val screenName = screenName(title)
            val viewName = viewName(title)
            // Records only a visual step, with no text UserStep. The full view label goes where an
            // element name goes for interactions.
            reproStepsCaptor.addVisualUserStep("WEB_VIEW_NAVIGATION", screenName, viewName, null, 0)
        }.runOrLogAndReport("Failed to handle navigation from WebView: ", tag = "Belmetor-WebView")
    }

    /**
     * The script calls this when a handler it needs is missing from the bridge object. If this
     * method is missing too, the script falls back to console.warn.
     */
    @JavascriptInterface
    fun handleError(message: String) {
        // Unlike the other two callbacks, this call is not wrapped in runCatching.
        IBGDiagnostics.reportNonFatalAndLog(Exception(message), message, "Belmetor-WebView")
    }

    /**
     * currentViewNameProvider is read again on every call, so labels reflect the native view
     * active when the callback arrives, not when the page event happened. A name without any dot
     * is kept whole by substringAfterLast.
     */
    private fun screenName(webpageTitle: String?): String =
        currentViewNameProvider().substringAfterLast(".") + " - ${webpageTitle ?: "WebviewNameUndefined"}"

    /**
     * Each callback invokes the provider twice, once through each helper. If the view changes
     * between the two reads, the screen and view labels can disagree.
     */
    private fun viewName(webpageTitle: String?): String = currentViewNameProvider() + " - ${webpageTitle ?: "WebviewNameUndefined"}"
}
