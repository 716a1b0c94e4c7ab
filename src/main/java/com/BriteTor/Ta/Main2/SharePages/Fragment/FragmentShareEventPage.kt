/*
 * Shows one piece of shared content at a time and lays drawing and web-navigation controls over
 * it. showContent reads the navigator's current content and file ids and picks a view by content
 * type: type 5 opens a web page in the WebView, type 3 opens the polling view, and any other type
 * opens the whiteboard. currentContentsView records which view is on screen, and every bar button
 * and annotation callback checks that view's class before it acts. The lifecycle calls show() on
 * resume and hide() on pause; these register and unregister the listener that keeps the draw bar
 * icons in step with ContentFactory.drawingTool. The share button hands its work to WorkBehaviour
 * jobs, which either upload the current URL or send an open request for the current file.
 */
package com.BriteTor.Ta.Main2.SharePages.Fragment

import android.animation.Animator
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.BriteTor.Ta.ContentFileInfo
import com.BriteTor.Ta.ContentInfo
import com.BriteTor.Ta.ContentManager
import com.BriteTor.Ta.Main
import com.BriteTor.Ta.Main2.SharePages.ContentFactory
import com.BriteTor.Ta.Main2.SharePages.DrawToolManager
import com.BriteTor.Ta.MainSingleton.DialogManager
import com.BriteTor.Ta.MainSingleton.PollingManager
import com.BriteTor.Ta.MainSingleton.SharingManager
import com.BriteTor.Ta.R
import com.BriteTor.Ta.TConfig
import com.BriteTor.Ta.TFDraw
import com.BriteTor.Ta.TFXPollingView
import com.BriteTor.Ta.TFXWebURL
import com.BriteTor.Ta.TFXWhiteBoardView
import com.BriteTor.Ta.Threading.WorkBehaviour
import com.BriteTor.Ta.UiComponents.RippleImageButton
import com.BriteTor.Ta.UiComponents.ViewCustomAnimator
import com.BriteTor.Ta.Utils.Constants
import com.BriteTor.Ta.Utils.Logout

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * All three content views start hidden, and showContent makes at most one of them visible at a
 * time.
 */
class FragmentShareEventPage : Fragment() {
    private val tag = "FragmentShareEventPage"

    private lateinit var mainView: View
    private var itemView: FrameLayout? = null
    private var itemWhiteBoard: TFXWhiteBoardView? = null
    private var itemPolling: TFXPollingView? = null
    private var itemWeb: WebView? = null
    private var itemAnimationBoard: View? = null

    private var navigationBar: RelativeLayout? = null
    private var navigationBarGoBack: RippleImageButton? = null
    private var navigationBarGoForward: RippleImageButton? = null
    private var navigationBarDoRefresh: RippleImageButton? = null
    private var navigationBarDoShare: RippleImageButton? = null

    private var drawBar: RelativeLayout? = null
    private var drawBarDoOpen: RippleImageButton? = null
    private var drawBarDoClose: RippleImageButton? = null
    private var drawBarFunctions: RelativeLayout? = null

    private var drawBarEraseAll: RippleImageButton? = null

    private var drawBarMethod: RippleImageButton? = null

    private var drawBarThick6: RippleImageButton? = null
    private var drawBarThick2: RippleImageButton? = null

    private var drawBarBlue: RippleImageButton? = null
    private var drawBarGreen: RippleImageButton? = null
    private var drawBarRed: RippleImageButton? = null

    /**
     * The content view on screen now: itemWeb, itemPolling, itemWhiteBoard, or null when
     * showContent found nothing it could show.
     */
    private var currentContentsView: View? = null
    /**
     * Pixel sizes, converted once from dip values in onCreateView and 0 until then.
     */
    private var itemViewSlideOffset : Float = 0.0f
    private var navigationBarSlideOffset : Float = 0.0f
    private var drawBarSlideOffset : Float = 0.0f
    /**
     * The two end widths of the draw bar; both the expand and the collapse animation run between
     * them.
     */
    private var drawBarCollapsedWidth : Float = 0.0f
    private var drawBarExpandedWidth : Float = 0.0f
    /**
     * Extra vertical offset added to whiteboard touches: 0 on tablets, a 33 dip tab height on
     * phones.
     */
    private var tabViewHeight : Float = 0.0f

    /**
     * Bound to itemAnimationBoard in onCreateView.
     */
    private val slideInItem = ViewCustomAnimator()

    /**
     * Both animators stay null until onCreateView wraps the navigation bar and the draw bar in
     * them.
     */
    private var animatorNavigationBar : ViewCustomAnimator? = null
    private var animatorDrawBar : ViewCustomAnimator? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Tablets get their own layout; each id looked up below must exist in both layouts, or
        // findViewById returns null and the ?. calls skip that view.
        mainView = inflater.inflate(if (TConfig.getInstance().isTablet) R.layout.main2_event_pages4_share_tablet else R.layout.main2_event_pages4_share, container, false)

        itemView = mainView.findViewById(R.id.main2ShareEventPage_itemView)

        itemWhiteBoard = mainView.findViewById(R.id.main2ShareEventPage_itemWhiteBoard)
        itemPolling = mainView.findViewById(R.id.main2ShareEventPage_itemPolling)
        itemWeb = mainView.findViewById(R.id.main2ShareEventPage_itemWeb)
        itemAnimationBoard = mainView.findViewById(R.id.main2ShareEventPage_itemAnimationBoard)

        navigationBar = mainView.findViewById(R.id.main2ShareEventPage_navigationBar)
        navigationBarGoBack = mainView.findViewById(R.id.main2ShareEventPage_navigationBar_goBack)
        navigationBarGoForward = mainView.findViewById(R.id.main2ShareEventPage_navigationBar_goForward)
        navigationBarDoRefresh = mainView.findViewById(R.id.main2ShareEventPage_navigationBar_doRefresh)
        navigationBarDoShare = mainView.findViewById(R.id.main2ShareEventPage_navigationBar_doFocus)

        drawBar = mainView.findViewById(R.id.main2ShareEventPage_drawBar)
        drawBarDoOpen = mainView.findViewById(R.id.main2ShareEventPage_drawBar_doOpen)
        drawBarDoClose = mainView.findViewById(R.id.main2ShareEventPage_drawBar_doClose)
        drawBarFunctions = mainView.findViewById(R.id.main2ShareEventPage_drawBar_functions)

        drawBarEraseAll = mainView.findViewById(R.id.main2ShareEventPage_drawBar_eraseAll)
        drawBarMethod = mainView.findViewById(R.id.main2ShareEventPage_drawBar_method)
        drawBarThick6 = mainView.findViewById(R.id.main2ShareEventPage_drawBar_thick6)
        drawBarThick2 = mainView.findViewById(R.id.main2ShareEventPage_drawBar_thick2)
        drawBarBlue = mainView.findViewById(R.id.main2ShareEventPage_drawBar_colorBlue)
        drawBarGreen = mainView.findViewById(R.id.main2ShareEventPage_drawBar_colorGreen)
        drawBarRed = mainView.findViewById(R.id.main2ShareEventPage_drawBar_colorRed)

        // The context can be null here only if the fragment is not attached, and onCreateView runs
        // while it is attached.
        itemViewSlideOffset = Constants.convertDipToPx(context, 100.0f)
        navigationBarSlideOffset = Constants.convertDipToPx(context, 40.0f)
        drawBarSlideOffset = Constants.convertDipToPx(context, 48.0f)
        drawBarCollapsedWidth = Constants.convertDipToPx(context, 40.0f)
        drawBarExpandedWidth = Constants.convertDipToPx(context, 360.0f)
        // On tablets only the layout's top margin shifts the touch point.
        tabViewHeight  = if(TConfig.getInstance().isTablet) 0f else Constants.convertDipToPx(context, 33.0f)
        // Every content view starts GONE so nothing shows until showContent chooses one.
        itemWhiteBoard?.visibility = View.GONE
        itemPolling?.visibility = View.GONE
        itemWeb?.visibility = View.GONE
        itemAnimationBoard?.visibility = View.GONE
        slideInItem.setView(itemAnimationBoard)

        // This listener returns true for every event, so the whiteboard consumes all touches even
        // while hidden; a hidden board simply ignores them.
        itemWhiteBoard?.setOnTouchListener { _, ev ->
            val item = itemWhiteBoard
            if(item != null && item.visibility == View.VISIBLE){
                // Shift the touch point by the top margin and tab height before handing it to the whiteboard
                val marginTan = ContentFactory.Layout.getViewMarginTop(requireContext()) + tabViewHeight.toInt()
                // setLocation changes the event in place. If the margin were 50 px and
                // tabViewHeight 66 px, a touch at y=10 would reach the whiteboard at y=126.
                ev.setLocation(ev.x, ev.y + marginTan)
                val isSupermacy : Boolean
                // True only for a single-finger touch while the draw bar is expanded (the close
                // button shows); a two-finger gesture always passes false.
                isSupermacy = (ev.pointerCount == 1 && drawBarDoClose?.visibility == View.VISIBLE)
                itemWhiteBoard?.onTouchEventProc(ev, isSupermacy)
            }
            true
        }

        itemWeb?.let {
            with(it){
                // Pages load with no cache, with JavaScript and geolocation on, and with mixed
                // http/https content allowed in compatibility mode.
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.javaScriptEnabled = true
                settings.setGeolocationEnabled(true)
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        }

        itemWeb?.webChromeClient = object : WebChromeClient() {

        }

        itemWeb?.webViewClient = object: WebViewClient() {
            // Returning true for every URL means the WebView never navigates by itself. A link
            // starting with "http" (which also covers https) is loaded again here into the same
            // view; any other scheme, such as mailto:, is dropped.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (url.startsWith("http")) view.loadUrl(request.url.toString())
                return true
            }


            // Back and forward availability changes with every finished page, so the navigation
            // bar is refreshed here.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                updateNavigationBar()
            }
        }

        animatorNavigationBar = ViewCustomAnimator(navigationBar)
        // Acts only when the web page is the current content and it has history to go back to.
        navigationBarGoBack?.setOnClickListener {
            val curItem = currentContentsView
            if(curItem != null && curItem is WebView){
                val webView = curItem as WebView
                if(webView.canGoBack()){
                    webView.goBack()

                    updateNavigationBar()
                }
            }
        }

        // Mirrors the back button, using forward history.
        navigationBarGoForward?.setOnClickListener {
            val curItem = currentContentsView
            if(curItem != null && curItem is WebView){
                val webView = curItem as WebView
                if(webView.canGoForward()){
                    webView.goForward()

                    updateNavigationBar()
                }
            }
        }

        // Reload does nothing when the current content is not a web page.
        navigationBarDoRefresh?.setOnClickListener {
            val curItem = currentContentsView
            if(curItem != null && curItem is WebView){
                curItem.reload()
            }
        }

        // A web page is shared by its current URL, which may be null; any other content is shared
        // by file. A null current view does nothing.
        navigationBarDoShare?.setOnClickListener(object: View.OnClickListener{
           override fun onClick(v: View) {
               val curView = currentContentsView
               if(curView == null) return

               if(curView is WebView){
                   val curWebURL = (curView as WebView).url
                   DoShareUrlBehaviour(curWebURL).execute()
               }
               else{
                   DoShareContentBehaviour().execute()
               }
           }

            // Looks up the page on screen when constructed; run() sends the open request.
            // contentFileInfo stays null when the current content id is 0, the content is unknown,
            // deleted or not accessible, or that page is not one of its files; run() then sends nothing.
            inner class DoShareContentBehaviour: WorkBehaviour() {
                private var contentFileInfo : ContentFileInfo? = null
                init {
                    contentFileInfo = null
                    val constManager = SharingManager.getInstance().contentManager
                    val contentId = ContentFactory.navigator.currentContentID
                    if (contentId != 0L) {
                        val info = constManager.getContentByID(contentId)
                        if (info != null && !info.isDel() && info.isAccessable()) {
                            contentFileInfo = constManager.getContentFile(info.contentID(), ContentFactory.navigator.currentFileID)
                        }
                    }
                }

                override fun run() {
                    try{
                        if(contentFileInfo != null){
                            // The open request carries the literal values 0 and 1 around the
                            // content and file ids. A failure is only printed, so the click has no
                            // visible result.
                            Main.getInstance().sendMessageSubContentsOpen(0, contentFileInfo!!.contentID(), contentFileInfo!!.fileID(), 1)
                        }
                    }
                    catch(ex : Exception) {
                        ex.printStackTrace()
                    }
                }
            }

            // The name is taken from the clock when the job is built at click time: the literal
            // text Web, then month-day and hour.minute.second with dots. It has no year, so two
            // shares within the same second get the same name.
            inner class DoShareUrlBehaviour(private val webURL:String?): WorkBehaviour(){
                private val contentName = SimpleDateFormat("'Web'MM-dd HH.mm.ss", Locale.getDefault()).format(Date())
                override fun run() {
                    try{
                        // When no share file can be made, the throw jumps to the catch below;
                        // nothing is queued and only a stack trace is printed.
                        val filePath = TFXWebURL.makeWebShareFile(contentName, webURL)
                        if(filePath == null) throw Exception("OnSharePlaceBehaviour - tfxWebURL.makeWebShareFile is null!!")

                        val objUploadManager = SharingManager.getInstance().contentUploadManager
                        // The first argument, 5, is the same value showContent treats as web
                        // content, and the URL travels alongside the file path.
                        objUploadManager.pushUploadFile(5, contentName, webURL, filePath, null)
                        objUploadManager.startUpload()
                    }
                    catch(ex : Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        })
        // Stays hidden until showContent chooses a web page.
        navigationBar?.visibility = View.GONE


        animatorDrawBar = ViewCustomAnimator(drawBar)
        // These buttons only write to the shared drawingTool. The icons change through
        // drawToolListener, and only between show() and hide(), while it is registered.
        drawBarRed?.setOnClickListener{ ContentFactory.drawingTool.color = Color.RED }
        drawBarGreen?.setOnClickListener{ ContentFactory.drawingTool.color = Color.GREEN }
        drawBarBlue?.setOnClickListener{ ContentFactory.drawingTool.color = Color.BLUE }
        drawBarThick2?.setOnClickListener{ ContentFactory.drawingTool.thickness = 2 }
        drawBarThick6?.setOnClickListener{ ContentFactory.drawingTool.thickness = 6 }
        // Works only on the whiteboard. Main is told to erase first, then the local board is
        // cleared and redrawn; onAnnotationCleared clears with false instead.
        drawBarEraseAll?.setOnClickListener{
            val curItem = currentContentsView
            if(curItem == null || curItem !is TFXWhiteBoardView) return@setOnClickListener

            Main.getInstance().eraseAllAnnotation()
            val item = curItem as TFXWhiteBoardView
            item.deleteAllAnnotation(true) // true: that means I call deleteAllAnnotation.
            item.redrawAnnotation()
        }
        // Toggles between method 1 and 6, and any other value becomes 1. updateDrawingIcons shows
        // the pen icon for 1 and the pointer icon for everything else.
        drawBarMethod?.setOnClickListener{
            if(ContentFactory.drawingTool.method == 1) {
                ContentFactory.drawingTool.method = 6
            }
            else {
                ContentFactory.drawingTool.method = 1
            }
        }
        // There are three outcomes. A user allowed to draw gets the expanded bar. Otherwise, when
        // calls are enabled, a supremacy key of 0 shows a toast, and any other key opens a dialog
        // that sends permission request 4 to that key's user. All other users only see a toast.
        drawBarDoOpen?.setOnClickListener {
           when {
               Main.getInstance().sessionInfo.isDrawableUser -> startExpandDrawBarAnimation()
               Main.getInstance().sessionInfo.enableCall ->{
                   if(Main.getInstance().sessionInfo.supremacyUserKey() == 0L) Toast.makeText(context, R.string.ids_draw_0003, Toast.LENGTH_SHORT).show()
                   else{
                       // Any dialog already held is dismissed and replaced, so DialogManager holds
                       // only one draw request dialog.
                       DialogManager.getInstance().mAlertdialogRequestDraw = DialogManager.DismissDialog(DialogManager.getInstance().mAlertdialogRequestDraw)
                       DialogManager.getInstance().mAlertdialogRequestDraw = AlertDialog.Builder(context)
                               .setTitle(R.string.ids_draw_0001)
                               .setPositiveButton(R.string.ids_app_ok) { dialog, _ ->
                                   dialog.dismiss()
                                   Main.getInstance().sendMessageSubCallPermission(Main.getInstance().sessionInfo.supremacyUserKey(), 4)
                               }
                               .setNegativeButton(R.string.ids_app_cancel) { dialog, _ -> dialog.dismiss() }
                               .show()
                   }
               }
               else -> Toast.makeText(context, R.string.ids_draw_0004, Toast.LENGTH_SHORT).show()
           }
        }
        // Collapses with no toast; it has no effect if the bar is already collapsed.
        drawBarDoClose?.setOnClickListener{
            startCollapseDrawBarAnimation(null)
        }
        // Starting state: collapsed width, only the open button visible, and drawing parameters
        // reset.
        animatorDrawBar?.setWidth(drawBarCollapsedWidth)
        drawBarDoOpen?.visibility = View.VISIBLE
        drawBarDoClose?.visibility = View.GONE
        drawBarFunctions?.visibility = View.GONE
        ContentFactory.drawingTool.resetParams()
        animatorDrawBar?.setVisibility(View.GONE.toFloat())
        return mainView
    }

    /**
     * Each time the fragment resumes, the current content is loaded again through showContent.
     */
    override fun onResume() {
        super.onResume()
        show()
    }

    /**
     * Pausing stops icon updates and collapses the draw bar.
     */
    override fun onPause() {
        super.onPause()
        hide()
    }

    // Forward annotation events to the content view currently shown
    fun onAnnotationSaveRequested() {
        val curItem = currentContentsView
        if(curItem != null){
            if(curItem is TFXWhiteBoardView){
                val item = curItem as TFXWhiteBoardView
                Logout.d(tag, "[181004] onAnnotationSaveRequested()")
                item.saveAnnotation()
            }
            else if(curItem is TFXPollingView){
                val item = curItem as TFXPollingView
                item.savePollData()
            }
        }
    }
    /**
     * Only the whiteboard takes the stroke; it is added and the board redrawn at once, and a null
     * objAnno is passed through unchanged.
     */
    fun onAnnotationUpdated(objAnno: TFDraw?) {
        val curItem = currentContentsView
        if(curItem != null){
            if(curItem is TFXWhiteBoardView){
                val item = curItem as TFXWhiteBoardView
                item.addAnnotation(objAnno)
                item.redrawAnnotation()
            }
        }
    }
    /**
     * Clears with false, unlike the erase button, which passes true and also notifies Main.
     */
    fun onAnnotationCleared() {
        val curItem = currentContentsView
        if(curItem != null){
            if(curItem is TFXWhiteBoardView){
                val item = curItem as TFXWhiteBoardView
                item.deleteAllAnnotation(false)
                item.redrawAnnotation()
            }
        }
    }

    /**
     * For a web page the updates are posted to the view's queue and run later on the UI thread,
     * where history and URL are read. Share is enabled only if the session allows sharing and the
     * page has a non-empty URL.
     */
    fun updateNavigationBar(){
        val curItem = currentContentsView
        if(curItem != null && curItem is WebView) {
            val webView = curItem as WebView

            curItem.post {
                navigationBarGoBack?.isEnabled = webView.canGoBack()
                navigationBarGoForward?.isEnabled = webView.canGoForward()
                navigationBarDoRefresh?.isEnabled = true

                val isShareAuthorize = Main.getInstance().sessionInfo.enableShareAllow()
                if (isShareAuthorize && navigationBarDoShare != null)
                    navigationBarDoShare?.isEnabled = !webView.url.isNullOrEmpty()
                else navigationBarDoShare?.isEnabled = false
            }
        }
        else{
            // For content that is not a web page, navigation is disabled at once. Share stays
            // enabled only when some content shows, sharing is allowed, and the navigator's
            // content id is not 0.
            navigationBarGoBack?.isEnabled = false
            navigationBarGoForward?.isEnabled = false
            navigationBarDoRefresh?.isEnabled = false
            navigationBarDoShare?.isEnabled = (curItem != null && Main.getInstance().sessionInfo.enableShareAllow() && ContentFactory.navigator.currentContentID != 0L)
        }
    }

    /**
     * Every change of method, color or thickness redraws all the draw bar icons from the tool's
     * current values.
     */
    private val drawToolListener: DrawToolManager.IListener = object: DrawToolManager.IListener{
        override fun onMethodChanged(method: Int) {
            updateDrawingIcons()
        }

        override fun onColorChanged(color: Int){
            updateDrawingIcons()
        }

        override fun onThicknessChanged(thickness: Int){
            updateDrawingIcons()
        }

        override fun onAuthorityUpdated(doClose: Boolean){
            Logout.d("drawTool", "ShareEventPageView.DrawToolManager.IListener.onAuthorityUpdated($doClose) current drawBar_doClose.getVisibility()=${drawBarDoClose?.visibility == View.VISIBLE}")
            // A doClose of false while the bar is expanded collapses it and shows a toast; true,
            // or a collapsed bar, does nothing.
            if(!doClose) if(drawBarDoClose?.visibility == View.VISIBLE){
                startCollapseDrawBarAnimation(R.string.ids_draw_0005)
            }
        }
    }

    /**
     * Runs only from the collapsed state. Running animations are cancelled, the width grows over
     * 150 ms, and the buttons are swapped at once instead of waiting for the animation to end.
     */
    private fun startExpandDrawBarAnimation(){
        if (drawBarDoOpen != null && drawBarDoOpen!!.visibility == View.VISIBLE) {
            animatorDrawBar?.cancelAllAnimators()
            animatorDrawBar?.createAnimator("width", drawBarCollapsedWidth, drawBarExpandedWidth)?.setDuration(150)?.setInterpolator(DecelerateInterpolator())?.start()

            drawBarDoOpen?.visibility = View.GONE
            drawBarDoClose?.visibility = View.VISIBLE
            drawBarFunctions?.visibility = View.VISIBLE
        }
    }

    /**
     * Runs only from the expanded state. The width shrinks over 100 ms, a given message is toasted
     * as the animation starts, and the buttons swap immediately.
     */
    private fun startCollapseDrawBarAnimation(message: Int?){
        if (drawBarDoClose != null && drawBarDoClose!!.visibility == View.VISIBLE) {
            var animator: ViewCustomAnimator.CustomAnimator? = null
            if(animatorDrawBar != null){
                animatorDrawBar?.cancelAllAnimators()
                animator = animatorDrawBar!!.createAnimator("width", drawBarExpandedWidth, drawBarCollapsedWidth).setDuration(100).setInterpolator(AccelerateInterpolator())
            }

            if(message != null)
            if(animator != null) animator.addListener(object :ViewCustomAnimator.DefaultAnimatorListener(){
                override fun onAnimationStart(animation: Animator) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            })
            animator?.start()

            drawBarDoOpen?.visibility = View.VISIBLE
            drawBarDoClose?.visibility = View.GONE
            drawBarFunctions?.visibility = View.GONE
        }
    }

    /**
     * A content id of 0 or an unknown id leaves contentInfo null, so no view is chosen and
     * whatever was on screen is hidden.
     */
    fun showContent(contentId: Long, fileId: Long){
        var contentInfo: ContentInfo? = null
        var isShowNavigator = false
        var isShowDrawBar = false
        var currentItem: View? = null

        val constManager = SharingManager.getInstance().contentManager
        if(contentId != 0L){
            contentInfo = constManager.getContentByID(contentId)
        }

        if (contentInfo != null) {
            if (contentInfo.contentType() == 5.toByte()) {
                // A type 5 file holds a stored URL; if the file cannot be read as TFXWebURL, the
                // page is not shown.
                val sharePath = ContentManager.getContentFilePath(contentId, fileId, false)
                val tfxWebURL = TFXWebURL.readFromFile(sharePath)
                if(tfxWebURL != null){
                    val webURL = tfxWebURL.webURL
                    // History is cleared before the new URL loads.
                    itemWeb?.clearHistory()
                    itemWeb?.loadUrl(webURL)

                    currentItem = itemWeb
                    isShowNavigator = true
                    updateNavigationBar()
                }
            }
            else if (contentInfo.contentType() == 3.toByte()) {
                // Re-register the polling view as the receiver of polling data
                PollingManager.getInstance().setPollingReceiver(null)
                val item = itemPolling
                PollingManager.getInstance().setPollingReceiver(item)
                if(item != null){
                    // A polling view that fails initialize is not shown, but it stays registered
                    // as the polling receiver.
                    if(item.initialize(contentId, fileId)){
                        currentItem = item
                    }
                }
            }
            else{
                val item = itemWhiteBoard
                // The draw bar is wanted for the whiteboard even if initialize fails; with no
                // currentItem it still stays hidden.
                isShowDrawBar = true
                if(item != null && item.initialize(contentId, fileId)){

                    currentItem = item
                }
            }
        }

        // The old view and both bars are hidden before the new view is shown, so switching type
        // never leaves two views visible.
        if(currentContentsView != null){
            currentContentsView?.visibility = View.GONE
            currentContentsView = null

            navigationBar?.visibility = View.GONE
            drawBar?.visibility = View.GONE
        }

        if(currentItem != null){
            currentContentsView = currentItem
            currentContentsView?.visibility = View.VISIBLE

            // A web page gets only the navigation bar, the whiteboard only the draw bar, and
            // polling neither.
            navigationBar?.visibility = if(isShowNavigator) View.VISIBLE else View.GONE
            drawBar?.visibility = if(isShowDrawBar) View.VISIBLE else View.GONE
        }
    }

    /**
     * The listener is registered before anything else, so tool changes made from here on update
     * the icons.
     */
    fun show() {
        ContentFactory.drawingTool.registerListener(drawToolListener)
        startShowAnimation()
        showContent(ContentFactory.navigator.currentContentID, ContentFactory.navigator.currentFileID)
    }

    /**
     * Collapsing passes no message, so pausing shows no toast.
     */
    fun hide() {
        ContentFactory.drawingTool.unregisterListener(drawToolListener)
        startCollapseDrawBarAnimation(null)
    }

    /**
     * Colors other than red, green and blue leave every icon as it was, and so does a thickness
     * other than 2 or 6. For example, with color BLUE and thickness 6 the blue-on, red-off and
     * green-off icons show, along with thick6 blue on and thick2 blue off.
     */
    private fun updateDrawingIcons(){
        val method = ContentFactory.drawingTool.method
        val color = ContentFactory.drawingTool.color
        val thickness = ContentFactory.drawingTool.thickness

        when(color){
            Color.RED -> {
                drawBarRed?.setImageResource(R.drawable.ic_live_draw_red_on)
                drawBarGreen?.setImageResource(R.drawable.ic_live_draw_green_off)
                drawBarBlue?.setImageResource(R.drawable.ic_live_draw_blue_off)
            }
            Color.BLUE -> {
                drawBarRed?.setImageResource(R.drawable.ic_live_draw_red_off)
                drawBarGreen?.setImageResource(R.drawable.ic_live_draw_green_off)
                drawBarBlue?.setImageResource(R.drawable.ic_live_draw_blue_on)
            }
            Color.GREEN -> {
                drawBarRed?.setImageResource(R.drawable.ic_live_draw_red_off)
                drawBarGreen?.setImageResource(R.drawable.ic_live_draw_green_on)
                drawBarBlue?.setImageResource(R.drawable.ic_live_draw_blue_off)
            }
        }
        // Method 1 shows a pen in the current color; every other method shows a pointer.
        if(method == 1){
            when(color){
                Color.RED -> drawBarMethod?.setImageResource(R.drawable.ic_live_draw_pen_red)
                Color.BLUE -> drawBarMethod?.setImageResource(R.drawable.ic_live_draw_pen_blue)
                Color.GREEN -> drawBarMethod?.setImageResource(R.drawable.ic_live_draw_pen_green)
            }
        }
        else{
            when(color){
                Color.RED -> drawBarMethod?.setImageResource(R.drawable.ic_live_draw_pointer_red)
                Color.BLUE -> drawBarMethod?.setImageResource(R.drawable.ic_live_draw_pointer_blue)
                Color.GREEN -> drawBarMethod?.setImageResource(R.drawable.ic_live_draw_pointer_green)
            }
        }
        when(thickness){
            2-> when(color){
                Color.RED -> {
                    drawBarThick2?.setImageResource(R.drawable.ic_live_draw_thick2_red_on)
                    drawBarThick6?.setImageResource(R.drawable.ic_live_draw_thick6_red_off)
                }
                Color.BLUE -> {
                    drawBarThick2?.setImageResource(R.drawable.ic_live_draw_thick2_blue_on)
                    drawBarThick6?.setImageResource(R.drawable.ic_live_draw_thick6_blue_off)
                }
                Color.GREEN -> {
                    drawBarThick2?.setImageResource(R.drawable.ic_live_draw_thick2_green_on)
                    drawBarThick6?.setImageResource(R.drawable.ic_live_draw_thick6_green_off)
                }
            }
            6-> when(color){
                Color.RED -> {
                    drawBarThick2?.setImageResource(R.drawable.ic_live_draw_thick2_red_off)
                    drawBarThick6?.setImageResource(R.drawable.ic_live_draw_thick6_red_on)
                }
                Color.BLUE -> {
                    drawBarThick2?.setImageResource(R.drawable.ic_live_draw_thick2_blue_off)
                    drawBarThick6?.setImageResource(R.drawable.ic_live_draw_thick6_blue_on)
                }
                Color.GREEN -> {
                    drawBarThick2?.setImageResource(R.drawable.ic_live_draw_thick2_green_off)
                    drawBarThick6?.setImageResource(R.drawable.ic_live_draw_thick6_green_on)
                }
            }
        }
    }

    /**
     * Nothing moves here; the button visibility is set again to match the current state, collapsed
     * if the open button shows and expanded otherwise.
     */
    private fun startShowAnimation(){
        if (drawBarDoOpen != null && drawBarDoOpen!!.visibility == View.VISIBLE) {
            drawBarDoOpen?.visibility = View.VISIBLE
            drawBarDoClose?.visibility = View.GONE
            drawBarFunctions?.visibility = View.GONE
        } else {
            drawBarDoOpen?.visibility = View.GONE
            drawBarDoClose?.visibility = View.VISIBLE
            drawBarFunctions?.visibility = View.VISIBLE
        }
    }
    /**
     * Only the polling view reacts to an authority change.
     */
    fun onChangeAuthority(){
        val curItem = currentContentsView
        if(curItem != null && curItem is TFXPollingView)
            (curItem as TFXPollingView).onChangeAuthority()
    }
}
