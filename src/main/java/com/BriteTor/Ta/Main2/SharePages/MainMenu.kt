/*
 * MainMenu builds the side drawer menu of the meeting screen and the panels it opens into one
 * shared content container. The constructor inflates the chat, breakout chat, participants,
 * settings and share-list views once, wires their buttons, and adds menu items to the drawer
 * depending on session, config and launcher flags read at that moment. Most items either act at
 * once through main, sessionInfo or BreakoutProtocol, or close the drawer and swap a single panel
 * into contentsViewContainer. hide() is the shared dismiss step: it closes a visible panel first
 * and the drawer second. Outside callers push state back in through the public methods, such as
 * chat items, recording results, share-list changes, orientation, and mute, share or exam state.
 * mainSelectBackGround stays null until setSelectBackground is called, and background actions do
 * nothing before that.
 */
package com.BriteTor.Ta.Main2.SharePages

import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.BriteTor.Ta.Behaviour.UserBehaviour
import com.BriteTor.Ta.ContentInfo
import com.BriteTor.Ta.Extensions.config
import com.BriteTor.Ta.Extensions.isShareable
import com.BriteTor.Ta.Extensions.launcherParam
import com.BriteTor.Ta.Extensions.main
import com.BriteTor.Ta.Extensions.sessionInfo
import com.BriteTor.Ta.Extensions.userManager
import com.BriteTor.Ta.Main
import com.BriteTor.Ta.MainChatItem
import com.BriteTor.Ta.MainSingleton.Protocol.BreakoutProtocol
import com.BriteTor.Ta.R
import com.BriteTor.Ta.ServerRecordingItem
import com.BriteTor.Ta.TUser
import com.BriteTor.Ta.UiComponents.RippleImageButton
import com.BriteTor.Ta.Utils.MessageBox
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout

/**
 * Every view lookup in the property initializers runs while the object is built. The activity must
 * therefore already show a layout with drawer_layout, expanded_menu, empty_space and
 * main_contents_view_container, or the non-null typed lookups fail. Properties initialize in
 * declaration order before the init block, so the inflated panels and both chat lists exist when
 * init wires them.
 */
class MainMenu(val parentActivity: FragmentActivity) {
    private val tag = "MainMenu"
    // 채팅 메시지 최대 길이.
    private val chattingMaxLength = 3524

    /**
     * This DrawerLayout holds the menu. open() raises its elevation and makes it clickable and
     * focusable, and onDrawerClosed lowers it again so views underneath get touches.
     */
    private val mainSettingView = parentActivity.findViewById<DrawerLayout>(R.id.drawer_layout)
    private val expandedMenu = parentActivity.findViewById<FrameLayout>(R.id.expanded_menu)
    /**
     * This view catches touches outside the open drawer. It is visible and raised only between
     * open() and onDrawerClosed.
     */
    private val emptySpace = parentActivity.findViewById<View>(R.id.empty_space)
    /**
     * Every opener calls removeAllViews before addView, so the container holds at most one panel
     * at a time. Its visibility is the "panel open" flag that hide() and isVisible() read, and the
     * close buttons only set it to GONE, leaving the panel attached.
     */
    private val contentsViewContainer = parentActivity.findViewById<FrameLayout>(R.id.main_contents_view_container)

    /**
     * This stays null until setSelectBackground runs. Each use goes through ?., so the background
     * menu, rotation and configuration calls silently do nothing before then.
     */
    private var mainSelectBackGround: TOMMSManager.MainSelectBackground? = null


    /**
     * The panels are inflated once with no parent, so the XML root layout attributes are dropped
     * and the container gives default params on addView. Reusing the same view means text typed
     * into an input stays there between openings.
     */
    private val participantsView =
        parentActivity.layoutInflater.inflate(R.layout.main_menu_user_list, null)
    private val settingView = parentActivity.layoutInflater.inflate(R.layout.main_menu_setting, null)
    private val chattingView = parentActivity.layoutInflater.inflate(R.layout.main_menu_chat, null)
    private val shareListView =
        parentActivity.layoutInflater.inflate(R.layout.main_menu_share_list, null)
    private val breakoutChattingView =
        parentActivity.layoutInflater.inflate(R.layout.main_menu_breakout_message, null)

    /**
     * These lists back the two chat adapters. Items are only ever appended, and each append is
     * followed by notifyItemInserted at the new last index.
     */
    private val chatItemList = java.util.ArrayList<MainChatItem>()
    private val breakoutChatItemList = java.util.ArrayList<MainChatItem>()


    /**
     * All lateinit menu items are assigned inside init. Reading one before the constructor
     * finishes throws UninitializedPropertyAccessException.
     */
    private lateinit var participants: ItemMainMenuNormal
    private lateinit var invite: ItemMainMenuExpand
    private lateinit var setting: ItemMainMenuNormal
    private lateinit var example: ItemMainMenuNormal
    private lateinit var recoding: ItemMainMenuExpand

    private lateinit var exit: ItemMainMenuNormal
    private lateinit var muteAll: ItemMainMenuNormal
    private lateinit var chatting: ItemMainMenuNormal
    private lateinit var breakoutMessage: ItemMainMenuNormal
    private lateinit var share: ItemMainMenuExpand
    private lateinit var mainShareList: MainShareList
    private lateinit var shareList: ItemMainMenuNormal

    private lateinit var recyclerViewChatAdapter: RecyclerViewAdapterChat
    private lateinit var recyclerViewChat: RecyclerView

    private lateinit var breakoutRecyclerViewChatAdapter: RecyclerViewAdapterChat
    private lateinit var breakoutRecyclerViewChat: RecyclerView

    private lateinit var enableMirrorMode: MenuSettingChildItem         // 설정메뉴 미러링 체크 관련하여
    private lateinit var allowCameraMicControl: MenuSettingChildItem    // 설정메뉴 "내 음소거, 화상제한 권한을 사용자가 제어할 수 있음" 체크 관련하여
    private lateinit var audioOnly: MenuSettingChildItem
    private lateinit var allowSharing: MenuSettingChildItem
    private lateinit var vas: MenuSettingChildItem
    private lateinit var use3dSound: MenuSettingChildItem
    private lateinit var maxVideo: MenuSettingChildItem
    private lateinit var cameraSize: MenuSettingChildItem
    /**
     * This item is only put into the settings panel when config.isTomskAvailable is true at
     * construction time.
     */
    private lateinit var selectBackgroundMenu: MenuSettingChildItem

    /**
     * These two child rows are created once. expandRecordingButton attaches and detaches the same
     * instances rather than inflating new ones.
     */
    private lateinit var recodingStop: View     // 메인메뉴 녹화중지 관련하여
    private lateinit var recodingCapture: View  // 메인메뉴 캡쳐 관련하여

    init {
        // Locking the drawer closed turns off the edge swipe. DrawerLayout lock modes affect only
        // user gestures, so the openDrawer call in open() still works.
        mainSettingView.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        mainSettingView.addDrawerListener(object :DrawerLayout.DrawerListener{
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            // The touch listener on emptySpace exists only while the drawer is open. Any touch
            // there calls hide() and returns true to consume the event, so the content behind does
            // not also react to it.
            override fun onDrawerOpened(drawerView: View) {
                emptySpace.setOnTouchListener { _, _ ->
                    hide()
                    true
                }
            }

            // This undoes what open() changed. emptySpace goes back to elevation 1 and GONE, and
            // the drawer goes back to elevation 0, not clickable and not focusable. Without this,
            // the invisible drawer area could keep swallowing touches meant for the screen below.
            override fun onDrawerClosed(drawerView: View) {
                emptySpace.setOnTouchListener(null)
                emptySpace.elevation = 1f
                mainSettingView.elevation = 0f
                mainSettingView.isClickable = false
                mainSettingView.focusable = View.NOT_FOCUSABLE
                emptySpace.visibility = GONE
                emptySpace.isClickable = false
            }

            override fun onDrawerStateChanged(newState: Int) {

            }

        })

        // 설정에 필요한 메뉴를 미리 만든다.
        enableMirrorMode = MenuSettingChildItem(parentActivity, R.layout.item_setting_menu_toggle).apply {
            title = parentActivity.getString(R.string.ids_setting_mirror_effect)
            isChecked = config.isMirrorMode
            isEnabled = true
            // The listener updates the item's own checked state first. It writes config only when
            // the value differs, so restoring the same state causes no extra write.
            setCheckedChangeListener { _, isChecked ->
                this.isChecked = isChecked
                if(config.isMirrorMode != isChecked)
                    config.isMirrorMode = isChecked
            }
        }

        allowCameraMicControl = MenuSettingChildItem(parentActivity, R.layout.item_setting_menu_toggle).apply {// 설정메뉴 "내 음소거, 화상제한 권한을 사용자가 제어할 수 있음" 체크 관련하여
            title = parentActivity.getString(R.string.ids_setting_allow_my_camera_mic_control)
            isChecked = config.isMirrorMode
            isEnabled = true
            setCheckedChangeListener { _, isChecked ->
                this.isChecked = isChecked
                if(config.isMirrorMode != isChecked)
                    config.isMirrorMode = isChecked
            }
        }

        audioOnly = MenuSettingChildItem(parentActivity, R.layout.item_setting_menu_toggle).apply {
            title = parentActivity.getString(R.string.ids_setting_voice_only)
            // The initial state comes from the session. The item is enabled only when isShareable
            // is true at construction.
            isChecked = sessionInfo.audioOnlyMode()
            isEnabled = isShareable
            // When isShareable is false the listener returns before mirroring the new checked
            // state. When it is true and the value differs from the session, the change is applied
            // locally, sent to the server and message 6005 is posted, in that order.
            setCheckedChangeListener { _, isChecked ->
                if(!isShareable)
                    return@setCheckedChangeListener
                this.isChecked = isChecked
                if (sessionInfo.audioOnlyMode() != isChecked){
                    main.setAudioOnly(isChecked)
                    main.sendControlSubSetAudioOnly(isChecked)
                    main.postMessage(6005)
                }
            }
        }

        allowSharing = MenuSettingChildItem(parentActivity, R.layout.item_setting_menu_toggle).apply {
            title = parentActivity.getString(R.string.ids_setting_allow_share)
            isChecked = sessionInfo.enableShareAllow()
            isEnabled = true
            setCheckedChangeListener { _, isChecked ->
                this.isChecked = isChecked
                if(config.isMirrorMode != isChecked)
                    config.isMirrorMode = isChecked
            }
        }

        vas = MenuSettingChildItem(parentActivity, R.layout.item_setting_menu_toggle).apply {
            title = parentActivity.getString(R.string.ids_setting_vas)
            // The checkbox does not write sessionInfo itself. It only sends the change, and
            // onUpdateVasFunction later copies sessionInfo.enableMVASPosChange back into the
            // checkbox.
            isChecked = sessionInfo.enableMVASPosChange
            isEnabled = isShareable
            setCheckedChangeListener { _, isChecked ->
                this.isChecked = isChecked
                // 예외 처리.
                if (sessionInfo.enableMVASPosChange != isChecked && isShareable)
                    main.sendControlSubSetMVASPosChange(isChecked)
            }
        }

        use3dSound = MenuSettingChildItem(parentActivity, R.layout.item_setting_menu_toggle).apply {
            title = parentActivity.getString(R.string.ids_setting_3DSound)
            isChecked = config.isDigiSonic
            isEnabled = true
            setCheckedChangeListener { _, isChecked ->
                this.isChecked = isChecked
                if(config.isDigiSonic != isChecked)
                    config.isDigiSonic = isChecked
            }
        }

        // The spinner's choices are refreshed through onUpdateVideoLayoutSetting, which open()
        // calls every time the drawer opens.
        maxVideo = MenuSettingChildItem(parentActivity, R.layout.item_setting_menu_spinner).apply {
            title = parentActivity.getString(R.string.ids_setting_panel_max_video_number)
            setItemSelectedListener(MenuSettingChildItem.ChildItemListenerType.MaxVideoNumber)
        }

        cameraSize = MenuSettingChildItem(parentActivity, R.layout.item_setting_menu_spinner).apply {
            title = parentActivity.getString(R.string.ids_setting_panel_camera_size)
            setItemSelectedListener(MenuSettingChildItem.ChildItemListenerType.CameraSize)
        }

        selectBackgroundMenu = MenuSettingChildItem(parentActivity, R.layout.item_setting_menu_none).apply {
            title = parentActivity.getString(R.string.ids_setting_select_background)
            // A click does nothing until setSelectBackground has supplied the background object.
            setClickListener {
                mainSelectBackGround?.let {
                    it.show()
                }
            }
        }

        // 좌측 메뉴가 현재 가진 메뉴 리스트를 만든다.
        exit = ItemMainMenuNormal(parentActivity).apply {
            setIcon(R.drawable.ic_live_toolbar_exit)
            setTitle(R.string.ids_toolbar_end)
            setListener {
                main.postMessage(6002)
            }
        }

        muteAll = ItemMainMenuNormal(parentActivity).apply {
            setIcon(R.drawable.ic_live_toolbar_mute_all_off)
            setTitle(R.string.ids_toolbar_mute_all)
            setListener{
                // Each press flips the session's current mute-all flag. If micMuteAll is false,
                // true is applied locally and sent. The icon does not change here; it changes only
                // when changeMicMuteAllButton is called.
                if (!isShareable) return@setListener
                val muteState = !sessionInfo.micMuteAll
                main.setMicMuteAll(muteState)
                main.sendControlSubSetMicMuteAll(muteState)
            }
        }

        share = ItemMainMenuExpand(parentActivity).apply {
            setIcon(R.drawable.ic_live_toolbar_share)
            setTitle(R.string.ids_toolbar_share)

            // Each share child is a generic item_main_menu_child row whose click posts its own
            // message id to main.
            val shareUrl = parentActivity.layoutInflater.inflate(R.layout.item_main_menu_child, null).also {
                it.findViewById<TextView>(R.id.item_title).setText(R.string.ids_share_menu_url)
                it.setOnClickListener { _ -> main.postMessage(6101) }
            }

            val shareImage = parentActivity.layoutInflater.inflate(R.layout.item_main_menu_child, null).also {
                it.findViewById<TextView>(R.id.item_title).setText(R.string.ids_share_menu_image)
                it.setOnClickListener { _ -> main.postMessage(6102) }
            }

            val shareWhiteboard = parentActivity.layoutInflater.inflate(R.layout.item_main_menu_child, null).also {
                it.findViewById<TextView>(R.id.item_title).setText(R.string.ids_share_menu_whiteboard)
                // The whiteboard child starts a whiteboard share with three fixed 255 arguments
                // and a null final argument.
                it.setOnClickListener { _ ->
                    ContentFactory.Contents.doShareWhiteBoardAsync(
                        255,
                        255,
                        255,
                        null
                    )
                }
            }

            val shareClose = parentActivity.layoutInflater.inflate(R.layout.item_main_menu_child, null).also {
                it.findViewById<TextView>(R.id.item_title).setText(R.string.ids_share_menu_close)
                // For a shareable user, the close is refused with a notice while a screen share or
                // MAC share is running, and it is dropped silently in video VR mode. Otherwise a
                // close message is sent. Any path that gets past those checks, including the
                // non-shareable one that sends no message, clears the local contents flag and
                // closes the local content.
                it.setOnClickListener {
                    if (isShareable) {
                        // 안드로이드와 맥에서의 공유가 실행중인것을 관리자가 강제종료 할 수 없다
                        if (sessionInfo.isUseScreenShare()) {
                            main.postMessage(
                                19,
                                parentActivity.getString(R.string.ids_content_list_0009)
                            )
                            return@setOnClickListener
                        }

                        if (sessionInfo.isUseMACShare()) {
                            main.postMessage(
                                19,
                                parentActivity.getString(R.string.ids_content_list_0010)
                            )
                            return@setOnClickListener
                        }

                        if (sessionInfo.isVideoVRMode()) return@setOnClickListener

                        main.sendMessageSubContentsClose(1)
                    }
                    sessionInfo.setContents(false)
                    ContentFactory.Contents.close()
                }
            }

            // The children appear under the share item in list order: URL, image, whiteboard,
            // close.
            addChild(listOf(shareUrl, shareImage, shareWhiteboard, shareClose))
        }

        // The share list gets breakout number 0 in the main session and
        // launcherParam.breakoutNumber() otherwise. This is decided once here and not re-read.
        mainShareList = MainShareList(parentActivity, shareListView, if(BreakoutProtocol.inMainSession()) 0 else launcherParam.breakoutNumber())

        // 뒤로가기를 통해 나갈 수도 있지만, 사용자의 편의성을 위해 닫기 버튼을 제공한다.
        shareListView.findViewById<RippleImageButton>(R.id.main_share_list_close).setOnClickListener {
            contentsViewContainer.visibility = GONE
        }

        shareList = ItemMainMenuNormal(parentActivity).apply {
            setIcon(R.drawable.ic_live_toolbar_share_list)
            setTitle(R.string.ids_share_list_title)

            // 콘텐츠 목록을 좌측 설정 메뉴 위에 붙인다.
            setListener {
                // While the drawer is open no panel is visible, so hide() closes the drawer here.
                // The share list then replaces whatever panel the container held.
                hide()
                contentsViewContainer.removeAllViews()
                contentsViewContainer.addView(shareListView)
                contentsViewContainer.visibility = VISIBLE
            }
        }

        // The adapter shares chatItemList by reference. appendChatItem therefore only needs to
        // notify it of inserts.
        recyclerViewChatAdapter = RecyclerViewAdapterChat(parentActivity, R.layout.main_chat_item, chatItemList)
        recyclerViewChat = chattingView.findViewById<RecyclerView>(R.id.main_chat_list).also {
            it.layoutManager = LinearLayoutManager(parentActivity, RecyclerView.VERTICAL, false)
            it.adapter = recyclerViewChatAdapter
        }

        chattingView.findViewById<RippleImageButton>(R.id.main_chat_close).setOnClickListener {
            contentsViewContainer.visibility = GONE
        }

        chattingView.findViewById<RippleImageButton>(R.id.main_chat_send).setOnClickListener {
            onSendChatting()
        }

        chatting = ItemMainMenuNormal(parentActivity).apply {
            setIcon(R.drawable.ic_live_toolbar_chat)
            setTitle(R.string.ids_chat_title)

            setListener {
                hide()
                contentsViewContainer.removeAllViews()
                contentsViewContainer.addView(chattingView)
                contentsViewContainer.visibility = VISIBLE
            }
        }

        // 1 and 2 choose the two branches of onClickRequestPermission: 1 is the branch checked
        // against the moderator role, and 2 is the one checked against the presenter role.
        participantsView.findViewById<TextView>(R.id.main_participants_request_moderator).setOnClickListener{
            onClickRequestPermission(1)
        }
        participantsView.findViewById<TextView>(R.id.main_participants_request_presenter).setOnClickListener{
            onClickRequestPermission(2)
        }
        participantsView.findViewById<RippleImageButton>(R.id.main_participants_close).setOnClickListener {
            contentsViewContainer.visibility = GONE
        }

        participants = ItemMainMenuNormal(parentActivity).apply {
            setIcon(R.drawable.ic_live_toolbar_participants)
            setTitle(R.string.ids_toolbar_participants)

            // The user list is rebuilt on every opening, after the panel is attached and before it
            // is shown, so the count and names match the current user map.
            setListener {
                hide()
                contentsViewContainer.removeAllViews()
                contentsViewContainer.addView(participantsView)
                loadUserList()
                contentsViewContainer.visibility = VISIBLE
            }
        }

        invite = ItemMainMenuExpand(parentActivity).apply {
            setIcon(R.drawable.ic_live_toolbar_invite)
            setTitle(R.string.ids_toolbar_invite)

            // SNS 초대.
            val inviteSns = parentActivity.layoutInflater.inflate(R.layout.item_main_menu_child, null).also {
                it.findViewById<TextView>(R.id.item_title).setText(R.string.ids_invite_sns)
                it.setOnClickListener { _ ->
                    hide()
                    // Invitation goes ahead only when the external code is exactly 9 characters
                    // long. Any other length, including empty, shows an error message box instead.
                    if(sessionInfo.externalCode.length == 9)
                        UserBehaviour.inviteExternalToMeeting(parentActivity, sessionInfo.externalCode)
                    else
                        MessageBox.create(parentActivity).setMessage("내부 오류로 초대가 불가능 합니다.")
                        .setPositiveButton(R.string.ids_app_ok, null).show()
                }
            }

            addChild(inviteSns)
        }

        setting = ItemMainMenuNormal(parentActivity).apply {
            setIcon(R.drawable.ic_live_toolbar_setting)
            setTitle(R.string.ids_toolbar_setting)

            // The settings rows are added once, in this order. Only the background row depends on
            // a flag.
            settingView.findViewById<LinearLayout>(R.id.main_item_container).run {
                addView(enableMirrorMode.root)
                addView(audioOnly.root)
                addView(vas.root)
                addView(use3dSound.root)
                addView(maxVideo.root)
                addView(cameraSize.root)
                if (config.isTomskAvailable)
                    addView(selectBackgroundMenu.root)
            }

            settingView.findViewById<RippleImageButton>(R.id.main_setting_close).setOnClickListener {
                contentsViewContainer.visibility = GONE
            }

            // Here the panel is swapped in before hide() runs. This still works because the
            // container is GONE while the drawer is open, so hide() closes the drawer.
            setListener {
                contentsViewContainer.removeAllViews()
                contentsViewContainer.addView(settingView)
                hide()
                contentsViewContainer.visibility = VISIBLE
            }
        }

        example = ItemMainMenuNormal(parentActivity).apply {
            // TODO:icon 은 수정해야 함.
            setIcon(0)
            setTitle(R.string.ids_toolbar_exam_open)

            // The first press by anyone while the exam has not started sends the exam start and
            // refreshes the button. Message 94 is posted on every press.
            setListener {
                if(!sessionInfo.examStart){
                    BreakoutProtocol.sendMessageSubExamStart()
                    changeExamButton()
                }
                main.postMessage(94)
            }
        }

        recodingStop = parentActivity.layoutInflater.inflate(R.layout.item_main_menu_child, null).also {
            it.findViewById<TextView>(R.id.item_title).setText(R.string.ids_toolbar_recording_stop)
            // Stopping only sends the request. The menu shrinks back when a result of 259 reaches
            // setupRecordingMenu.
            it.setOnClickListener { _ ->
                main.sendControlSubStopRecording()
            }
        }

        recodingCapture = parentActivity.layoutInflater.inflate(R.layout.item_main_menu_child, null).also {
            it.findViewById<TextView>(R.id.item_title).setText(R.string.ids_toolbar_screenshot)
            it.setOnClickListener { _ ->
                main.sendControlSubTakePicture("")
            }
        }

        recoding = ItemMainMenuExpand(parentActivity).apply {
            setIcon(R.drawable.ic_mps_record_start)
            setTitle(R.string.ids_toolbar_recording_start)

            // A new dialog view is inflated on each click, so no title or radio state carries over
            // from an earlier dialog.
            val listener = View.OnClickListener {
                val recorderView = parentActivity.layoutInflater.inflate(R.layout.dialog_setting_recording, null)

                val recodingTitle = recorderView.findViewById<TextInputLayout>(R.id.recoding_title_text_input_layout)
                val title = recorderView.findViewById<EditText>(R.id.recoding_title)
                val selectRagiogroup = recorderView.findViewById<RadioGroup>(R.id.select_radiogroup)
                // Choosing "use" enables the title input. Choosing "none" clears the title and
                // disables both the field and its layout, so a hidden title cannot be sent.
                selectRagiogroup.setOnCheckedChangeListener { _, checkedId ->
                    when (checkedId) {
                        R.id.select_use -> {
                            recodingTitle.isEnabled = true
                            title.isEnabled = true
                        }
                        R.id.select_use_none -> {
                            title.setText("")
                            recodingTitle.isEnabled = false
                            title.isEnabled = false
                        }
                    }
                }

                // The buttons live in the custom view rather than the dialog's own buttons, so
                // each handler has to dismiss the dialog itself.
                val dialog = AlertDialog
                    .Builder(parentActivity)
                    .setView(recorderView)
                    .show()

                recorderView.findViewById<View>(R.id.btn_cancel).setOnClickListener {
                    dialog.dismiss()
                }

                recorderView.findViewById<View>(R.id.btn_recoding).setOnClickListener {
                    // With a title requested, an empty title shows a non-cancelable notice and
                    // keeps the dialog open. A non-empty title is cleared from the field,
                    // recording starts with it and the dialog closes. Without a title, recording
                    // starts with an empty string.
                    if (selectRagiogroup.checkedRadioButtonId == R.id.select_use) {
                        val message = title.text.toString()
                        if(message.isEmpty()){
                            androidx.appcompat.app.AlertDialog
                                .Builder(parentActivity)
                                .setMessage("제목을 입력해주세요")
                                .setCancelable(false)
                                .setPositiveButton(R.string.ids_app_ok, null)
                                .show()
                        } else{
                            title.setText("")
                            Main.getInstance().sendControlSubStartRecording(message)
                            dialog.dismiss()
                        }
                    } else {
                        Main.getInstance().sendControlSubStartRecording("")
                        dialog.dismiss()
                    }
                }

                // The change listener is already set, so this check runs the "none" branch. The
                // dialog therefore always opens with the title field empty and disabled; the next
                // two lines set the same disabled state again.
                selectRagiogroup.check(R.id.select_use_none)
                recodingTitle.isEnabled = false
                title.isEnabled = false
            }

            setListener(listener)
        }

        breakoutMessage = ItemMainMenuNormal(parentActivity).apply{
            setIcon(R.drawable.ic_live_toolbar_chat)
            setTitle(R.string.ids_toolbar_breakout_message)

            setListener {
                hide()
                contentsViewContainer.removeAllViews()
                contentsViewContainer.addView(breakoutChattingView)
                contentsViewContainer.visibility = VISIBLE
            }
        }



        // The breakout list uses its own list and adapter but the same row layout as the main
        // chat.
        breakoutRecyclerViewChatAdapter = RecyclerViewAdapterChat(parentActivity, R.layout.main_chat_item, breakoutChatItemList)
        breakoutRecyclerViewChat = breakoutChattingView.findViewById<RecyclerView>(R.id.main_breakout_list).also {
            it.layoutManager = LinearLayoutManager(parentActivity, RecyclerView.VERTICAL, false)
            it.adapter = breakoutRecyclerViewChatAdapter
        }

        breakoutChattingView.findViewById<RippleImageButton>(R.id.main_breakout_close).setOnClickListener {
            contentsViewContainer.visibility = GONE
        }

        breakoutChattingView.findViewById<RippleImageButton>(R.id.main_breakout_chat_send).setOnClickListener {
            onSendBreakoutChatting()
        }

        // 이곳에서 레이아웃에 좌측 메뉴를 붙인다.

        expandedMenu.findViewById<LinearLayout>(R.id.main_item_container).run {
            // The drawer shows items in this order. The breakout, invite, exam and recording items
            // depend on flags read only here, so later changes to those flags do not add or remove
            // them.
            addView(exit.root)
            addView(muteAll.root)
            addView(share.root)
            addView(shareList.root)
            addView(chatting.root)
            if(BreakoutProtocol.isBreakoutEnable()) {
                addView(breakoutMessage.root)
            }
            addView(participants.root)
            if (sessionInfo.shareable) {
                addView(invite.root)
            }
            // 보여줄 Exam 이 있고, 메인 접속일때만 보여준다.
            // Breakout 에 들어왔을때는 숨김 처리가 되어야 함.
            launcherParam.examURL()?.let{
                // The exam item needs a non-null, non-empty exam URL and must be in the main
                // session.
                if(it.isNotEmpty() && BreakoutProtocol.inMainSession())
                    addView(example.root)
            }
            addView(setting.root)
            if (config.recordEnable) {// 녹화자격이 보내졌다면 써야한다.
                addView(recoding.root)
            }
        }
    }

    /**
     * This hands off to the spinner item so it can reload its video layout choices.
     */
    fun onUpdateVideoLayoutSetting() = maxVideo.onVideoLayoutSetting()

    /**
     * This collapses both expandable items so the drawer always opens with their children hidden.
     */
    private fun foldChild() {
        share.fold()
        invite.fold()
    }

    /**
     * hide() first clears any visible panel, or closes the drawer if it is already open. The
     * shield view and the drawer are then stacked one elevation step apart. For example,
     * standardElevation 4 puts emptySpace at 4 and the drawer at 5, so the shield sits above the
     * content and below the menu.
     */
    fun open(standardElevation: Float) {
        hide()
        foldChild()

        // 이 꼼수를 사용하면 드로어 바깥을 클릭했을 때 안전하게 닫는다.
        emptySpace.elevation = standardElevation
        emptySpace.visibility = VISIBLE
        mainSettingView.elevation = standardElevation + 1
        mainSettingView.openDrawer(Gravity.START)
        mainSettingView.focusable = View.FOCUSABLE
        mainSettingView.isClickable = true
        // 메인 메뉴 오픈할때 비디오 레이아웃 세팅은 한번 해준다.
        onUpdateVideoLayoutSetting()
    }

    /**
     * @return 리스너 처리로 가로채기 한 경우 True.
     */
    private fun hide(): Boolean{
        if (contentsViewContainer.visibility == VISIBLE) {
            contentsViewContainer.visibility = GONE
            return true
        }

        if (mainSettingView.isDrawerOpen(Gravity.START)) {
            mainSettingView.closeDrawer(Gravity.START)
            return true
        }

        return false
    }

    /**
     * The background helper gets the orientation before the container is laid out. Both layouts
     * use 0-by-0 params, which means match-constraints in ConstraintLayout. Landscape pins the
     * panel to the top-start with a 0.55 width percent and no end constraint. Portrait stretches
     * it full width below the main view on tablets, or below main_separator2 otherwise. On tablets
     * the panel always ends above the tab layout. Other orientation values leave the current
     * layout params as they are.
     */
    fun onContentsViewSetting(orientation: Int){
        mainSelectBackGround?.newConfiguration(orientation)

        when(orientation){
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> {
                contentsViewContainer.layoutParams = ConstraintLayout.LayoutParams(0, 0).also {
                    it.topToTop = PARENT_ID
                    it.startToStart = PARENT_ID

                    if(config.isTablet)
                        it.bottomToTop = parentActivity.findViewById<TabLayout>(R.id.main_tabs_layout).id
                    else
                        it.bottomToBottom = PARENT_ID

                    it.matchConstraintPercentWidth = 0.55f
                }
            }
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                contentsViewContainer.layoutParams = ConstraintLayout.LayoutParams(0, 0).also {
                    it.topToBottom = if(config.isTablet)
                        parentActivity.findViewById<FrameLayout>(R.id.main_view_container).id
                    else
                        parentActivity.findViewById<View>(R.id.main_separator2).id
                    it.startToStart = PARENT_ID
                    it.endToEnd = PARENT_ID
                    if(config.isTablet)
                        it.bottomToTop = parentActivity.findViewById<TabLayout>(R.id.main_tabs_layout).id
                    else
                        it.bottomToBottom = PARENT_ID
                }
            }

        }
    }

    fun changeShareButtonImage() {
        // Sharing is enabled only when the session allows sharing and no external video is in use.
        // The icon and enabled state follow that one value, and content authority is refreshed
        // after them.
        val enabled = sessionInfo.enableShareAllow() && !sessionInfo.isUsingExternalVideo()
        share.setIcon(if(enabled) R.drawable.ic_live_toolbar_share else R.drawable.ic_live_toolbar_share_disable)
        share.setEnable(enabled)

        ContentFactory.Contents.updateAuthority()
    }

    // 퀴즈 버튼 활성화
    fun changeExamButton (){
        // Nothing changes unless the exam URL is non-empty. A shareable user always gets an
        // enabled button, titled "start" before the exam starts and "open" after. Any other user
        // sees "open", enabled only once the exam has started.
        launcherParam.examURL()?.let{
            if(it.isNotEmpty()) {
                if (isShareable) {
                    if (sessionInfo.examStart) {
                        example.setEnable(true)
                        example.setTitle(R.string.ids_toolbar_exam_open)
                    } else {
                        example.setEnable(true)
                        example.setTitle(R.string.ids_toolbar_exam_start)
                    }
                } else {
                    if (sessionInfo.examStart) {
                        example.setEnable(true)
                        example.setTitle(R.string.ids_toolbar_exam_open)
                    } else {
                        example.setEnable(false)
                        example.setTitle(R.string.ids_toolbar_exam_open)
                    }
                }
            }
        }
    }

    fun loadUserList() {
        // The local user goes first, then a copy of the map's values taken under the map's lock.
        // The adapter then holds a list that later map changes cannot alter. The title count
        // includes the local user: 3 other users show as 4.
        val items = ArrayList<TUser>()
        items.add(sessionInfo.myInfo)
        synchronized(userManager.mUserMap) { items.addAll(userManager.mUserMap.values) } // the socket thread adds and removes users

        participantsView.findViewById<TextView>(R.id.main_participants_title).apply{
            text = parentActivity.getString(R.string.ids_participants_title) + " " + items.size.toString()
        }

        participantsView.findViewById<ListView>(R.id.main_participants_list).apply {
            adapter = TFUserAdapter(R.layout.main_user_list_item, items)
        }
    }

    /**
     * Rows reuse convertView when one is given. The moderator check comes before the presenter
     * check, so a user whose code matches both is labeled moderator only.
     */
    inner class TFUserAdapter(private var textViewResourceId: Int, private val items: List<TUser>) :
        ArrayAdapter<TUser>(parentActivity, textViewResourceId, items){
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            if (v == null) {
                v = parentActivity.layoutInflater.inflate(textViewResourceId, null)
            }
            val p = items[position] ?: return v
            val name = v!!.findViewById<TextView>(R.id.main_user_list_item_name)

            val moderator = p.displayName() + " (" + parentActivity.getString(R.string.ids_participants_moderator) + ")"
            val presenter = p.displayName() + " (" + parentActivity.getString(R.string.ids_participants_presenter) + ")"

            if (p.code() == sessionInfo.moderator()) {
                name.text = moderator
            } else if (p.code() == sessionInfo.presenter()) {
                name.text = presenter
            } else {
                name.text = p.displayName()
            }
            return v
        }
    }

    /**
     * For 1, the request stops if the user already has that role or is not a normal user. If
     * authority is not free and the user cannot process it, and calls are enabled, a dialog asks
     * to call the top user, skipped when that key is 0, and OK sends the call with 1. When calls
     * are off in that case, nothing happens. Otherwise the authority request is sent directly and
     * message 90 is posted. 2 follows the same path, but a moderator goes straight to the direct
     * request. Any other value does nothing.
     */
    fun onClickRequestPermission(auth: Byte) {

        if (auth == 1.toByte()) {
            if (sessionInfo.isModerator(0)) return

            // 사회자 권한을 요청받지 않은 상태에서, 요청하려고 하는 가 있는지 확인.
            if (!userManager.isNormalUser(0)) return

            if (!sessionInfo.isFreeAuthority() && !userManager.canProcessAuth(0) ) {
                if (sessionInfo.enableCall) {
                    val moderatorCode = sessionInfo.supremacyUserKey()
                    if (moderatorCode == 0L) return

                    val msg = parentActivity.getString(R.string.ids_app_0304, userManager.getUserName(moderatorCode))

                    val builder = AlertDialog.Builder(parentActivity)
                    builder
                        .setMessage(msg)
                        .setPositiveButton(
                            parentActivity.getString(R.string.ids_app_ok)
                        ) { _, _ ->
                            main.sendMessageSubCallPermission(sessionInfo.supremacyUserKey(), 1)
                        }
                        .setNegativeButton(
                            parentActivity.getString(R.string.ids_app_cancel)
                        ) { _, _ ->
                        }.show()
                }
            } else {
                main.sendUserSubAuthorityRequest(sessionInfo.myCode(), auth)
                main.postMessage(90)
            }
        } else if (auth == 2.toByte()) {
            if (sessionInfo.isPresenter(0)) return

            // 발표자 권한을 요청받지 않은 상태에서, 요청하려고 하는 가 있는지 확인.
            if (!userManager.isNormalUser(0)) return

            if (!sessionInfo.isFreeAuthority() && !userManager.canProcessAuth(0) && !sessionInfo.isModerator(0)) {
                if (sessionInfo.enableCall) {
                    val moderatorCode = sessionInfo.supremacyUserKey()
                    if (moderatorCode == 0L) return

                    val msg = parentActivity.getString(R.string.ids_app_0314, userManager.getUserName(moderatorCode))
                    val builder = AlertDialog.Builder(parentActivity)
                    builder
                        .setMessage(msg)
                        .setPositiveButton(
                            parentActivity.getString(R.string.ids_app_ok)
                        ) { _, _ ->
                            main.sendMessageSubCallPermission(sessionInfo.supremacyUserKey(), 2)
                        }
                        .setNegativeButton(
                            parentActivity.getString(R.string.ids_app_cancel)
                        ) { _, _ ->
                        }.show()
                }
            } else {
                main.sendUserSubAuthorityRequest(sessionInfo.myCode(), auth)
                main.postMessage(90)
            }
        }
    }

    /**
     * 채팅 리스트에 채팅 메시지를 추가한다.
     * @param mci 추가할 채팅 아이템.
     */
    fun appendChatItem(mci: MainChatItem?) {
        if(mci == null) return

        // The new item's index is the old size. With 5 items already in the list, the insert is
        // reported at index 5 and the scroll target is 5.
        chatItemList.add(mci)
        recyclerViewChatAdapter.notifyItemInserted(chatItemList.size - 1)
        // 이동하지 못할 수 있으니 빗나갈 수 있다.
        recyclerViewChat.smoothScrollToPosition(recyclerViewChatAdapter.itemCount - 1)
        // 모든 채팅 메시지에 대해 토스트 메시지 출력.
        main.postMessage(19, "${mci.mszName} : ${mci.mszChat}")
    }

    /**
     * This works like appendChatItem but posts no toast. It also attaches and shows the breakout
     * panel, after hide(), when that panel is not currently a child of the container.
     */
    fun appendBreakoutChatItem(mci: MainChatItem?){
        if(mci == null) return

        breakoutChatItemList.add(mci)
        breakoutRecyclerViewChatAdapter.notifyItemInserted(breakoutChatItemList.size - 1)
        breakoutRecyclerViewChat.smoothScrollToPosition(breakoutRecyclerViewChatAdapter.itemCount - 1)
        if(contentsViewContainer.indexOfChild(breakoutChattingView) == -1) {
            // 브레이크아웃 메시지 화면이 열려 있지 않으면 연다.
            hide()
            contentsViewContainer.removeAllViews()
            contentsViewContainer.addView(breakoutChattingView)
            contentsViewContainer.visibility = VISIBLE
        }
    }

    /**
     * This supplies the object that the background menu, onContentsViewSetting and
     * onRotateTomskPreview use. Calling it again replaces the earlier one.
     */
    fun setSelectBackground(value: TOMMSManager.MainSelectBackground) {
        mainSelectBackGround = value
    }

    /**
     * Truncation happens before matching, and each command must match the whole message, ignoring
     * case: "/STATS ON/" matches, "/stats on/ hi" is sent as chat. Commands are never sent as chat
     * and leave the input as it is. Plain chat clears the input, is added locally first, which
     * also posts its toast, and is then sent with 0L.
     */
    private fun onSendChatting() {
        val messageInputView = chattingView.findViewById<EditText>(R.id.main_chat_edit_input)
        var msg = messageInputView.text.toString()

        // 빈 메시지는 처리하지 않는다.
        if (msg.isEmpty()) return

        // 메시지가 너무 긴 경우, 잘라서 처리.
        if (msg.length > chattingMaxLength)
            msg = msg.substring(0, chattingMaxLength)

        if(msg.compareTo("/stats on/", ignoreCase = true) == 0){
            main.postMessage(6, true)
        }
        else if(msg.compareTo("/stats off/", ignoreCase = true) == 0){
            main.postMessage(6, false)
        }
        else if(msg.compareTo("/change audio/", ignoreCase = true) == 0){
            main.sendUserSubRequestAudioDataSocketChange()
        }
        else if(msg.compareTo("/disdts/", ignoreCase = true) == 0){
            main.forceShutdownDTS()
        }
        else if(msg.compareTo("/discss/", ignoreCase = true) == 0){
            main.forceShutdownCSS()
        }
        else{
            messageInputView.setText("")

            val mciItem = MainChatItem().apply {
                mszUserID = sessionInfo.myID()
                mszUserCode = sessionInfo.myCode()
                mszName = sessionInfo.myName()
                mszChat = msg
            }

            appendChatItem(mciItem)
            main.sendMessageSubUserChat(msg, 0L)
        }
    }
    /**
     * Breakout messages are only sent here and never added locally. The breakout list grows only
     * when appendBreakoutChatItem is called with an item.
     */
    private fun onSendBreakoutChatting(){
        val messageInputView = breakoutChattingView.findViewById<EditText>(R.id.main_breakout_edit_input)
        var msg = messageInputView.text.toString()

        // 빈 메시지는 처리하지 않는다.
        if (msg.isEmpty()) return

        // 메시지가 너무 긴 경우, 잘라서 처리.
        if (msg.length > chattingMaxLength)
            msg = msg.substring(0, chattingMaxLength)

        messageInputView.setText("")
        BreakoutProtocol.sendBreakoutSubMessage2(msg)
    }

    /**
     * The icon is picked from two flags: four drawables for whether the user is shareable and
     * whether mute-all is on. The item is enabled only for a shareable user.
     */
    fun changeMicMuteAllButton(){
        val resId = if(isShareable)
            if(sessionInfo.micMuteAll) R.drawable.ic_live_toolbar_mute_all_on else R.drawable.ic_live_toolbar_mute_all_off
        else
            if(sessionInfo.micMuteAll) R.drawable.ic_live_toolbar_mute_all_on_disable else R.drawable.ic_live_toolbar_mute_all_off_disable
        muteAll.setIcon(resId)
        muteAll.setEnable(isShareable)
    }

    /**
     * While recording, the start item is disabled and gains the stop and capture children. When
     * recording ends, they are removed and the item is enabled again.
     */
    private fun expandRecordingButton(isRecording: Boolean){
        if(isRecording){
            recoding.setEnable(false)
            recoding.addChild(listOf(recodingStop, recodingCapture))
        } else{
            recoding.removeChild(listOf(recodingStop, recodingCapture))
            recoding.setEnable(true)
        }
    }


    // 서버 녹화/캡쳐 결과 코드에 따라 메뉴와 알림을 갱신한다.
    fun setupRecordingMenu(obj: Any) {
        // Passing any object that is not a ServerRecordingItem throws ClassCastException. Only 257
        // and 305 expand the recording menu, and only 259 collapses it; every other listed code
        // just posts a notice. Unlisted codes are logged and otherwise ignored.
        val item = obj as ServerRecordingItem
        Log.d(tag, "item.result:" + item.result + ", item.fileName:" + item.fileName)
        when (item.result.toInt()) {
            257 -> {
                expandRecordingButton(true)
                main.postMessage(19, "녹화를 시작합니다.")
            }
            258 -> {
                main.postMessage(19, "이미 녹화가 진행중입니다.")
            }
            305 -> {
                expandRecordingButton(true)
                main.postMessage(19, "녹화를 시작하지만, 꼬리말 설정은 무시됩니다.")
            }
            -3775 -> {
                main.postMessage(19, "라이센스가 없어 해당 기능을 사용할 수 없습니다.")
            }
            -3759 -> {
                main.postMessage(19, "제어권이 없어 해당 기능을 수행할 수 없습니다.")
            }
            259 -> {
                expandRecordingButton(false)
            }
            -3773 -> {
                main.postMessage(19, "라이센스가 없어 해당 기능을 수행할 수 없습니다.")
            }
            -3757 -> {
                main.postMessage(19, "제어권이 없어 해당 기능을 수행할 수 없습니다.")
            }
            -3741 -> {
                main.postMessage(19, "해당 기능을 수행할 수 없습니다.")
            }
            260 -> {
                main.postMessage(19, "녹화 종료. 파일명:" + item.fileName)
            }
            308 -> {
                main.postMessage(19, "녹화 종료(꼬리말 무시). 파일명:" + item.fileName)
            }
            -3820 -> {
                main.postMessage(19, "저장공간 저장에 실패했습니다.")
            }
            -3804 -> {
                main.postMessage(19, "영상에 문제가 있어 녹화에 실패했습니다.")
            }
            -3519 -> {
                main.postMessage(19, "라이센스가 없어 해당 기능을 사용할 수 없습니다.")
            }
            -3503 -> {
                main.postMessage(19, "제어권이 없어 해당 기능을 사용할 수 없습니다.")
            }
            -3787 -> {
                main.postMessage(19, "해당 기능을 수행할 수 없습니다.")
            }
            516 -> {
                main.postMessage(19, "캡쳐 성공. 파일명:" + item.fileName)
            }
            564 -> {
                main.postMessage(19, "캡쳐 성공(꼬리말 무시). 파일명:" + item.fileName)
            }
            -3564 -> {
                main.postMessage(19, "저장공간 저장에 실패했습니다.")
            }
        }
    }

    fun setChattingEnabled(enabled: Boolean) {chatting.setEnable(enabled) }

    /**
     * Null content infos are ignored. Each share-list method only hands off to mainShareList.
     */
    fun onAddContentToShareList(info: ContentInfo?) = info?.let { mainShareList.addContent(it) }
    fun onRefreshShareList() = mainShareList.refreshDocList()
    fun onRemoveContent(info: ContentInfo?) = info?.let { mainShareList.removeContent(it) }
    fun onRemoveAllContents() = mainShareList.removeAllContent()
    fun onCloseBreakout() = mainShareList.closeBreakout()
    /**
     * This copies the session's value into the checkbox after the server has changed it, since the
     * checkbox listener never writes sessionInfo.
     */
    fun onUpdateVasFunction() { vas.isChecked = sessionInfo.enableMVASPosChange }

    /**
     * This reports only the panel container, not the drawer, so an open drawer with no panel
     * returns false.
     */
    fun isVisible() = contentsViewContainer.visibility == VISIBLE
    fun onBackPressed() = hide()

    /**
     * This does nothing until setSelectBackground has been called.
     */
    fun onRotateTomskPreview() {
        mainSelectBackGround?.setRotate()
    }

}
