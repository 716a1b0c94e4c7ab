/*
 * Hosts a WebView with a search/URL bar and a navigation bar (back, forward, reload, home, share)
 * inside a fragment. Text typed in the search field goes through DoSearchEditTextBehaviour, which
 * keeps it as a URL or turns it into a search query, then hands it to loadUrl, which loads it and
 * animates the page container in. WebViewClient callbacks feed back into the bar: a page start
 * writes its URL and favicon into the search field, and a page finish refreshes which buttons are
 * enabled. Resume and pause switch between a recent-pages state and a web-page state, chosen by
 * whether the WebView holds a URL. Every view field is lateinit and assigned in onCreateView, so
 * any method touching them needs the view to exist first.
 */
package com.BriteTor.Ta.Main2.SharePages.Fragment

import android.animation.Animator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.BriteTor.Ta.Behaviour.BasicTextUiBehaviour
import com.BriteTor.Ta.ContentUploadManager
import com.BriteTor.Ta.Main
import com.BriteTor.Ta.Main2.SharePages.ContentFactory
import com.BriteTor.Ta.R
import com.BriteTor.Ta.TConfig
import com.BriteTor.Ta.Threading.UiBehaviour
import com.BriteTor.Ta.UiComponents.RippleImageButton
import com.BriteTor.Ta.UiComponents.ViewCustomAnimator
import com.BriteTor.Ta.Utils.Constants
import com.BriteTor.Ta.Utils.Logout
import java.net.URLEncoder

class FragmentWebPage : Fragment() {
    private val tag = "FragmentWebPage"
    private lateinit var mainView: View
    private lateinit var searchBar: RelativeLayout
    private lateinit var headIcon: ImageView
    private lateinit var actionIcon: RippleImageButton
    private lateinit var searchEditText: EditText
    private lateinit var animatorActionIcon: ViewCustomAnimator
    private lateinit var animatorHeadIcon: ViewCustomAnimator
    private lateinit var animatorSearchBar: ViewCustomAnimator
    private lateinit var webView: WebView
    private lateinit var webViewContainer: RelativeLayout
    private lateinit var goBack: RippleImageButton
    private lateinit var goForward: RippleImageButton
    private lateinit var doReload: RippleImageButton
    private lateinit var goHome: RippleImageButton
    private lateinit var doShare: RippleImageButton
    /**
     * Set at the end of onCreateView to 40 dp converted to pixels and truncated to Int; every
     * slide animation uses it as its travel distance, so it stays 0 until onCreateView finishes.
     */
    private var searchBarHeight = 0
    private lateinit var animatorWebViewContainer: ViewCustomAnimator
    private lateinit var inputMethodManager:InputMethodManager


    /**
     * Runs after onCreateView in the fragment lifecycle, so the lateinit views used by
     * showBehaviour are already assigned.
     */
    override fun onResume() {
        super.onResume()
        showBehaviour()
    }

    /**
     * Resets the search bar and page container to hidden, so the next onResume animation starts
     * from a known state.
     */
    override fun onPause() {
        super.onPause()
        hideBehaviour()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Both layouts must contain every ID looked up below, because each result is stored in a
        // non-null lateinit field.
        mainView = inflater.inflate(if (TConfig.getInstance().isTablet) R.layout.main2_event_pages3_web_tablet else R.layout.main2_event_pages3_web, container, false)
        searchBar = mainView.findViewById(R.id.mainEventPages_webTabItem_searchBar)
        headIcon = mainView.findViewById(R.id.mainEventPages_webTabItem_headIcon)
        actionIcon = mainView.findViewById(R.id.mainEventPages_webTabItem_actionIcon)
        searchEditText = mainView.findViewById(R.id.mainEventPages_webTabItem_searchEditText)
        goBack = mainView.findViewById(R.id.mainEventPages_webTabItem_navigationBar_goBack)
        goForward =
            mainView.findViewById(R.id.mainEventPages_webTabItem_navigationBar_goForward)
        doReload = mainView.findViewById(R.id.mainEventPages_webTabItem_navigationBar_doReload)
        goHome = mainView.findViewById(R.id.mainEventPages_webTabItem_navigationBar_goHome)
        doShare = mainView.findViewById(R.id.mainEventPages_webTabItem_navigationBar_doShare)
        webViewContainer = mainView.findViewById(R.id.mainEventPages_webTabItem_webViewContainer)
        webView = mainView.findViewById(R.id.mainEventPages_webTabItem_webView)
        // A single instance serves both the action-icon click and the keyboard editor action, so
        // both paths run the same doLoadUrl.
        val doSearchEditTextBehaviour = DoSearchEditTextBehaviour()
        animatorSearchBar = ViewCustomAnimator(searchBar)
        // The search bar and the page container start at the same visibility value that
        // hideBehaviour sets; showBehaviour later decides which one to reveal.
        animatorSearchBar.visibility = 4.0f
        animatorHeadIcon = ViewCustomAnimator(headIcon)
        actionIcon.setOnClickListener(doSearchEditTextBehaviour)
        animatorActionIcon = ViewCustomAnimator(actionIcon)
        animatorWebViewContainer = ViewCustomAnimator(webViewContainer)
        animatorWebViewContainer.visibility = 4.0f

        // At the start of history the tap does nothing; otherwise the buttons are refreshed now
        // and again in onPageFinished.
        goBack.setOnClickListener{
            if (webView.canGoBack()){
                webView.goBack()
                refreshNavigationBarStatus()
            }
        }
        goForward.setOnClickListener{
            if (webView.canGoForward()){
                webView.goForward()
                refreshNavigationBarStatus()
            }
        }
        // A null URL makes url?.isEmpty()==false false, so reload only happens for a non-null,
        // non-empty URL.
        doReload.setOnClickListener{
            val url = webView.url
            if (url?.isEmpty()==false){
                webView.reload()
                refreshNavigationBarStatus()
            }
        }

        // Only the history is cleared; the current page stays loaded while the bar animates back
        // to the recent-pages state.
        goHome.setOnClickListener{
            webView.clearHistory()
            startRevertToRecentPageAnimation()
        }


        // The button is disabled before the async share starts, so repeated taps cannot start a
        // second one. Both onDone and onAborted rerun setSharingEnable, so a failed share does not
        // leave the button disabled.
        doShare.setOnClickListener{
            val url = webView.url
            if (url?.isNotEmpty()==true){
                doShare.isEnabled = false
                ContentFactory.Contents.doShareUrlAsync(webView.url, object :ContentUploadManager.Listener{
                    private val doneBehaviour = object :UiBehaviour(){
                        override fun run() {
                            setSharingEnable()
                        }
                    }
                    override fun onDone() {
                        doneBehaviour.dispatch(100)
                    }

                    override fun onAborted() {
                        doneBehaviour.dispatch(100)
                    }

                })
            }
        }

        webView.webViewClient = object : WebViewClient() {


            // A null url becomes empty text through setSearchText, and a null favicon falls back
            // to the default icon in setSearchHeadIcon.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?){
                Logout.d(tag, "onPageStarted url=$url, favicon=$favicon")
                object :UiBehaviour(){
                    override fun run() {
                        setSearchText(url)
                        setSearchHeadIcon(favicon)
                    }
                }.dispatch()

            }

            // Non-redirect requests are loaded explicitly with view.loadUrl and return true, so
            // the WebView does not load them a second time. Redirects return false and the WebView
            // follows them itself. The result of the super call is ignored.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                Logout.d(tag, "shouldOverrideUrlLoading view=$view, url=${request.url}")
                super.shouldOverrideUrlLoading(view, request)
                if (request.isRedirect) return false
                view.loadUrl(request.url.toString())
                return true
            }

            // By this point the new history entry exists, so canGoBack and canGoForward reflect
            // the page that just loaded.
            override fun onPageFinished(view: WebView, url: String) {
                Logout.d(tag, "onPageFinished view=$view, url=$url")
                super.onPageFinished(view, url)
                refreshNavigationBarStatus()
            }
        }

        webView.settings.let{
            it.javaScriptEnabled = true
            // Compatibility mode lets an https page load some http subresources instead of
            // blocking all mixed content.
            it.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }



        // The field is not focused at the start. A tap or gaining focus shows the keyboard, and
        // losing focus hides it.
        searchEditText.let{
            it.setTextIsSelectable(true)
            it.clearFocus()
            it.isFocusableInTouchMode = true
            it.setOnClickListener {
                showSoftInput()
            }
            it.setOnEditorActionListener(doSearchEditTextBehaviour)
            it.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) showSoftInput()
                else hideSoftInput()
            }
        }
        searchBarHeight = Constants.convertDipToPx(requireContext(), 40.0F).toInt()
        // Listeners registered above only fire after onCreateView returns, so they can rely on
        // this field being assigned here.
        inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        return mainView
    }

    private fun showSoftInput(){
        inputMethodManager.showSoftInput(searchEditText, 0)
    }

    private fun hideSoftInput(){
        inputMethodManager.hideSoftInputFromWindow(searchEditText.windowToken,0)
    }

    /**
     * Inner class, so it reads the fragment's search field and tag and calls its loadUrl and
     * hideSoftInput directly.
     */
    inner class DoSearchEditTextBehaviour : View.OnClickListener,
        TextView.OnEditorActionListener {

        private val urlPattern = "^(https?://)([^:/\\s]+)(:([0-9]*))?((/[^\\s//]+)*)?([^\\?\\s])?$"

        /**
         * Empty input returns an empty string, which doLoadUrl treats as nothing to load;
         * non-matching text is URL-encoded and appended to the search query.
         */
        fun convertToUrl(source:String):String {
            if (source.isNotEmpty()){
                // matches() tests the whole string. For example, "cats dogs" fails the pattern and
                // URLEncoder turns it into q=cats+dogs.
                val regex = Regex(urlPattern)
                if (!regex.matches(source)){
                    val convertedUrl = "https://www.google.co.kr/search?q=${URLEncoder.encode(source, "UTF-8")}"
                    return convertedUrl
                }else{
                    return source
                }
            }
            return String()
        }
        /**
         * An empty field converts to an empty string, so nothing is loaded and the keyboard stays
         * as it is.
         */
        fun doLoadUrl(){
            Logout.d(tag, "doLoadUrl()")
            val source = getSearchText()
            val url  = convertToUrl(source)
            if (url.isNotEmpty()){
                hideSoftInput()
                loadUrl(url)
            }
        }

        override fun onClick(view: View) {
            Logout.d(tag, "onClick()")
            doLoadUrl()
        }

        /**
         * Returning false leaves the action unconsumed, so the editor's default handling for it
         * still runs after the load starts.
         */
        override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
            Logout.d(tag, "onEditorAction()")
            doLoadUrl()
            return false
        }

    }


    /**
     * isValidUrl stays false when the URL is null. Share is delegated to setSharingEnable because
     * it has extra session conditions.
     */
    private fun refreshNavigationBarStatus(){
        var isValidUrl = false
        webView.url?.run{isNotEmpty()}?.let{
            isValidUrl = it
        }
        goBack.isEnabled = webView.canGoBack()
        goForward.isEnabled = webView.canGoForward()
        doReload.isEnabled = isValidUrl
        setSharingEnable()
    }

    /**
     * Picks the state from the WebView URL. Null or "" shows recent pages, and any other value
     * shows the web page; the buttons are then refreshed either way.
     */
    fun showBehaviour(){
        Logout.d(tag, "showBehaviour invoke webView.url=${webView.url}")
        val url = webView.url
        if (url!=null){
            if (url.isEmpty()){
                startShowRecentPagesAnimation()
            }else{
                startShowWebPageAnimation()
            }
        }else{
            startShowRecentPagesAnimation()
        }
        refreshNavigationBarStatus()
    }

    /**
     * Running animators are cancelled first, so an unfinished animation cannot overwrite the
     * visibility set here. The head icon is left untouched.
     */
    fun hideBehaviour(){
        animatorSearchBar.cancelAllAnimators().visibility = 4.0f
        animatorWebViewContainer.cancelAllAnimators().visibility = 4.0f
    }

    fun loadUrl(target:String){
        Logout.d(tag, "loadUrl target=$target")
        // An empty target is ignored. For a non-empty one, the page animation starts right after
        // the load request rather than waiting for the page to finish.
        if (target.isNotEmpty()){
            Logout.d(tag, "loadUrl step1")
            // strip leading and trailing whitespace and control characters
            val url = target.trim { it <= ' ' }
            Logout.d(tag, "loadUrl step2 url=$url")
            webView.loadUrl(url)
            startShowWebPageAnimation()
        }
    }

    /**
     * The color filter is cleared on the favicon path; otherwise the green tint applied to the
     * default drawable would carry over onto the site icon.
     */
    fun setSearchHeadIcon(icon:Bitmap?){
        if (icon!=null){
            headIcon.clearColorFilter()
            headIcon.setImageBitmap(icon)
        }else{
            headIcon.setImageResource(R.drawable.svg_web_24_999)
            headIcon.setColorFilter(Color.rgb(122,185,41))
        }
    }

    fun getSearchText():String {return BasicTextUiBehaviour.getViewString(searchEditText, String())}

    fun setSearchText(value:String?){BasicTextUiBehaviour.setViewString(searchEditText, value ?: "")}

    /**
     * Recent-pages state: the search bar fades in and slides up by searchBarHeight, the head icon
     * becomes visible, fades in and slides in from the right, and the page container is hidden at
     * once without animation. Each animation lasts 100 ms.
     */
    private fun startShowRecentPagesAnimation(){
        animatorSearchBar.cancelAllAnimators().visibility = 0.0f
        animatorSearchBar.createAnimator(ViewCustomAnimator.Preset.FadeIn).setDuration(100).setInterpolator(DecelerateInterpolator()).start()
        animatorSearchBar.createAnimator("translationY", searchBarHeight.toFloat(),0.0f).setDuration(100).setInterpolator(DecelerateInterpolator()).start()
        animatorHeadIcon.cancelAllAnimators().visibility = 8.0f
        animatorHeadIcon.cancelAllAnimators().visibility = 0.0f
        searchEditText.visibility = View.VISIBLE
        animatorHeadIcon.cancelAllAnimators().visibility = 0.0f
        animatorHeadIcon.createAnimator(ViewCustomAnimator.Preset.FadeIn).setDuration(100).setInterpolator(DecelerateInterpolator()).start()
        animatorHeadIcon.createAnimator("translationX", searchBarHeight.toFloat(),0.0f).setDuration(100).setInterpolator(DecelerateInterpolator()).start()
        animatorWebViewContainer.cancelAllAnimators().visibility = 4.0f
    }

    /**
     * Web-page state: the search bar is shown at once and the head icon slides out to the right
     * while fading, getting its hidden value when the slide ends. The page container becomes
     * visible, then slides up by searchBarHeight and fades in over 100 ms.
     */
    private fun startShowWebPageAnimation(){
        animatorSearchBar.cancelAllAnimators().visibility = 0.0f
        animatorHeadIcon.cancelAllAnimators().visibility = 0.0f
        animatorHeadIcon.createAnimator("translationX", -searchBarHeight.toFloat(), 0.0f).setDuration(100).setInterpolator(DecelerateInterpolator()).start()
        animatorHeadIcon.createAnimator(ViewCustomAnimator.Preset.FadeIn).setDuration(100).setInterpolator(DecelerateInterpolator()).start()

        // cancelAllAnimators here stops the head-icon animators started just above before the
        // outward slide begins.
        animatorHeadIcon.cancelAllAnimators().createAnimator("translationX",0.0f,searchBarHeight.toFloat()).setDuration(100).setInterpolator(AccelerateInterpolator()).addListener(object : ViewCustomAnimator.Listener(){
            override fun onAnimationEnd(animation: Animator) {
                animatorHeadIcon.visibility = 4.0f
            }

        }).start()
        animatorHeadIcon.createAnimator(ViewCustomAnimator.Preset.FadeOut).setDuration(100).setInterpolator(DecelerateInterpolator()).start()


        animatorWebViewContainer.cancelAllAnimators().visibility = 0.0f
        animatorWebViewContainer.createAnimator("translationY", searchBarHeight.toFloat(),0.0f).setDuration(100).setInterpolator(AccelerateInterpolator()).start()
        animatorWebViewContainer.createAnimator(ViewCustomAnimator.Preset.FadeIn).setDuration(100).setInterpolator(DecelerateInterpolator()).start()
    }

    /**
     * Reverse of the web-page state: the head icon slides out to the left, and the page container
     * fades out and slides down by searchBarHeight, each getting its end visibility in a listener
     * once its slide finishes.
     */
    private fun startRevertToRecentPageAnimation(){
        animatorSearchBar.cancelAllAnimators().visibility = 0.0f

        animatorHeadIcon.cancelAllAnimators().visibility = 0.0f
        animatorHeadIcon.createAnimator("translationX", searchBarHeight.toFloat(), 0.0f).setDuration(100).setInterpolator(DecelerateInterpolator()).start()
        animatorHeadIcon.createAnimator(ViewCustomAnimator.Preset.FadeIn).setDuration(100).setInterpolator(DecelerateInterpolator()).start()

        animatorHeadIcon.cancelAllAnimators().createAnimator("translationX",0.0f, -searchBarHeight.toFloat()).setDuration(100).setInterpolator(AccelerateInterpolator()).addListener(object : ViewCustomAnimator.Listener(){
            override fun onAnimationEnd(animation: Animator) {
                // Uses a different visibility value from the 4.0f set at the end of the rightward
                // slide in startShowWebPageAnimation.
                animatorHeadIcon.visibility = 8.0f
            }
        }).start()

        animatorHeadIcon.createAnimator(ViewCustomAnimator.Preset.FadeOut).setDuration(100).setInterpolator(DecelerateInterpolator()).start()

        animatorWebViewContainer.cancelAllAnimators()
        animatorWebViewContainer.createAnimator(ViewCustomAnimator.Preset.FadeOut).setDuration(100).setInterpolator(DecelerateInterpolator()).start()
        animatorWebViewContainer.createAnimator("translationY", 0.0f, searchBarHeight.toFloat()).setDuration(100).setInterpolator(DecelerateInterpolator()).addListener(object :ViewCustomAnimator.Listener(){
            override fun onAnimationEnd(animation: Animator) {
                animatorWebViewContainer.visibility = 4.0f
            }

        }).start()
    }

    /**
     * Share is disabled whenever the session uses external video or VR mode. Otherwise it is
     * enabled only when the session allows sharing and the WebView URL is non-null and non-empty.
     * The check runs inside the dispatched UiBehaviour block, so the button changes when that
     * block runs, not at the call.
     */
    fun setSharingEnable(){
        UiBehaviour.instanceOf {
            val isUsingExternalVideo = Main.getInstance().sessionInfo.isUsingExternalVideo
            if (isUsingExternalVideo || Main.getInstance().sessionInfo.isVideoVRMode){
                doShare.isEnabled = false
            }else{
                val allow = Main.getInstance().sessionInfo.enableShareAllow()
                if (allow){
                    var isValidUrl = false
                    webView.url?.run{isNotEmpty()}?.let{isValidUrl = it}
                    doShare.isEnabled = isValidUrl
                }else{
                    doShare.isEnabled = false
                }
            }
        }.dispatch()

    }



}
