/*
 * Hosts the web service in a single WebView and connects it to native features: social logins,
 * file upload and download, audio permission, the push token and a store update check. onCreate
 * wires the views, handlers, download receiver and WebView clients, then chooses the start URL
 * from notification extras and loads it. Every navigation passes through CustomWebViewClient,
 * which keeps service-domain pages in the WebView and sends other links to custom tabs or to
 * external apps through url_scheme_intent. Pages call native code through WebAppInterface,
 * registered as "mint". Results come back either as a POST into the WebView or through
 * onActivityResult and onRequestPermissionsResult, matched by request code, with
 * mFilePathCallback, mPermissionRequest and downloadId holding each pending request until its
 * result arrives.
 */
package com.sysalix.story.view

import android.Manifest
import android.animation.Animator
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.sysalix.story.R
import com.sysalix.story.handler.login.AppleLoginHandler
import com.sysalix.story.handler.login.FacebookLoginHandler
import com.sysalix.story.handler.login.GoogleLoginHandler
import com.sysalix.story.handler.login.KakaoLoginHandler
import com.sysalix.story.handler.login.NaverLoginHandler
import com.sysalix.story.handler.update.AppVersionUpdateHandler
import com.sysalix.story.handler.webview.BackPressCloseHandler
import com.sysalix.story.network.mint.MintAPI
import com.sysalix.story.network.mint.MintClient
import com.sysalix.story.network.mint.MintResponse
import java.io.File
import java.io.IOException
import java.net.URISyntaxException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    // 스플래쉬용 Lottie 애니메이션
    private lateinit var splashView: LottieAnimationView

    // 브라우저
    private lateinit var mainWebView: WebView

    // 앱 버전 관련
    var versionCode = 309

    // 로그인 관련
    private lateinit var googleLoginHandler: GoogleLoginHandler
    private lateinit var appleLoginHandler: AppleLoginHandler
    private lateinit var naverLoginHandler: NaverLoginHandler
    private lateinit var kakaoLoginHandler: KakaoLoginHandler
    private lateinit var facebookLoginHandler: FacebookLoginHandler

    // 웹뷰 스와이프용
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    // 백버튼 관련
    private lateinit var backPressCloseHandler: BackPressCloseHandler

    // 앱 버전 업데이트
    private var appVersionUpdateHandler: AppVersionUpdateHandler? = null

    // 다운로드 관련
    private lateinit var downloadManager: DownloadManager
    /**
     * Holds only the latest enqueued download; onDownloadComplete ignores completions with another
     * id, so if a second download starts before the first ends, only the second gets the open-file
     * dialog. A broadcast without an id also reads as -1, but the query for -1 finds no row and
     * stops there.
     */
    private var downloadId: Long = -1L
    /**
     * Public Downloads directory name, used both as the save destination and in the notification
     * description.
     */
    private val mFilePath = Environment.DIRECTORY_DOWNLOADS
    /**
     * Set by the download listener from the URL and reused by the completion dialog, so it always
     * names the most recently prompted file.
     */
    private var mFileName: String? = null

    // 파일 올리기 관련
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds a "file:" path whenever a camera capture is offered; onActivityResult falls back to it
     * when the chooser returns no data URI.
     */
    private var mCameraPhotoPath: String? = null

    // 오디오 권한 결과를 기다리는 페이지의 권한 요청
    private var mPermissionRequest: PermissionRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 웹뷰 스와이프
        swipeRefreshLayout = this.findViewById(R.id.swipe_refresh_layout)
        // The spinner starts off; shouldOverrideUrlLoading turns it on for in-domain loads and
        // onPageFinished turns it off again.
        swipeRefreshLayout.isRefreshing = false

        // 웹뷰 가져오기
        mainWebView = this.findViewById(R.id.main_webview)

        // 스플래쉬
        splashView = this.findViewById(R.id.splash_view)

        // 로그인 핸들러
        googleLoginHandler = GoogleLoginHandler(this)
        // Every handler is assigned before any page loads, because the lateinit fields would throw
        // if a bridge method in WebAppInterface reached them first.
        appleLoginHandler = AppleLoginHandler(this, mainWebView)
        naverLoginHandler = NaverLoginHandler(this, mainWebView)
        kakaoLoginHandler = KakaoLoginHandler(this, mainWebView, this.findViewById(R.id.btn_kakao_login))
        facebookLoginHandler = FacebookLoginHandler(this, mainWebView, this.findViewById(R.id.btn_facebook_login))

        // 백버튼 관련
        backPressCloseHandler = BackPressCloseHandler(this)

        // 다운로드 매니저 설정
        downloadManager = this.getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val completeFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        completeFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED)
        // The receiver object is built during construction, so it already exists here; onDestroy
        // unregisters it to balance this call.
        registerReceiver(onDownloadComplete, completeFilter)

        // 웹뷰 설정입니다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Kotlin infix "and" binds tighter than "!=", so this tests whether the
            // FLAG_DEBUGGABLE bit is set, and remote debugging turns on only for debuggable
            // builds.
            WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        }
        mainWebView.settings.javaScriptEnabled = true
        mainWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        mainWebView.settings.loadWithOverviewMode = true
        mainWebView.settings.useWideViewPort = true
        mainWebView.settings.builtInZoomControls = false
        mainWebView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        // No cache is used, so every page and reload is fetched from the network.
        mainWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        mainWebView.settings.domStorageEnabled = true
        mainWebView.settings.databaseEnabled = true
        mainWebView.settings.allowFileAccess = true
        mainWebView.settings.textZoom = 100
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http subresources instead of
            // blocking all of them.
            mainWebView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        mainWebView.webViewClient = CustomWebViewClient()
        mainWebView.webChromeClient = CustomWebChromeClient()
        // Pages reach the WebAppInterface methods under the global name "mint".
        mainWebView.addJavascriptInterface(WebAppInterface(), "mint")

        // 메인 URL 설정입니다.
        var mainUrl = this.getString(R.string.web_service_domain) + this.getString(R.string.web_main_url)
        val extras = intent.extras
        if (extras != null) {
            val notificationLinkUrl = extras.getString("notificationLinkUrl")
            if (notificationLinkUrl != null && !notificationLinkUrl.equals("", ignoreCase = true)) {
                val notificationLinkType = extras.getString("notificationLinkType")
                // The comparison is case-sensitive, and a missing type is null, which never
                // matches, so that case falls through to the domain check.
                if (notificationLinkType.equals("maaltalk", ignoreCase = false)) {
                    // 커스텀 탭으로 링크 열기
                    val uri = Uri.parse(extras.getString("notificationLinkUrl"))
                    val intent = CustomTabsIntent.Builder().build()
                    intent.launchUrl(this, uri)
                } else if (isServiceUrl(notificationLinkUrl)) {
                    // An in-domain notification link replaces the start page, so the WebView opens
                    // straight to it.
                    mainUrl = notificationLinkUrl
                } else {
                    // 서비스 도메인 밖의 링크는 커스텀 탭으로 연다.
                    val intent = CustomTabsIntent.Builder().build()
                    // An outside link opens in a custom tab on top, while the WebView behind it
                    // still loads the default main page.
                    intent.launchUrl(this, Uri.parse(notificationLinkUrl))
                }
            }
        }
        // Appends a fixed marker to the default user agent, so every request from this WebView
        // carries it.
        val customUserAgent = mainWebView.settings.userAgentString + " ANDROID_NEW_PACKAGE"
        mainWebView.settings.userAgentString = customUserAgent
        mainWebView.loadUrl(mainUrl)

        // 스플래쉬 종료
        splashView.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                splashView.visibility = View.GONE
                // The overlay check runs first; both calls may open a dialog, and the version
                // dialog is asynchronous, so it usually appears last.
                checkOverlayPermission()
                checkAppVersion()
            }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })

        // 다운로드 설정
        mainWebView.setDownloadListener({ url, userAgent, contentDisposition, mimetype, contentLength ->
            swipeRefreshLayout.isRefreshing = false
            // The file name is the last "/" segment of the URL, so a link ending in "/docs/a.pdf"
            // gives "a.pdf", and a URL ending in "/" gives an empty name.
            val split = url.split("/").toTypedArray()
            mFileName = split[split.size - 1]
            val builder = AlertDialog.Builder(this@MainActivity)
            builder.setTitle("알림")
            builder.setMessage("$mFileName 파일을 다운로드하시겠습니까?")
            builder.setPositiveButton(
                "확인"
            ) { dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Saves to the public Downloads directory under mFileName, shows a progress
                    // notification, and allows metered and roaming networks.
                    val request = DownloadManager.Request(Uri.parse(url))
                        .setTitle("$mFileName 파일 다운로드")
                        .setDescription("$mFilePath/$mFileName 파일 다운로드 중")
                        .setDestinationInExternalPublicDir(mFilePath, mFileName)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(true)
                    // enqueue returns the id that onDownloadComplete later matches against the
                    // completion broadcast.
                    downloadId = downloadManager.enqueue(request)
                }
            }
            builder.setNegativeButton("취소", null)
            builder.show()
        })

        // 스와이프 설정
        swipeRefreshLayout.setOnRefreshListener { mainWebView.reload() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(onDownloadComplete)
    }

    /**
     * Returns true only when scheme and host both match the service domain, ignoring case. An http
     * link to the same host as an https domain returns false, and a URL with no host also returns
     * false, because base.host is known to be non-null.
     */
    private fun isServiceUrl(url: String): Boolean {
        val base = Uri.parse(this.getString(R.string.web_service_domain))
        val target = Uri.parse(url)
        return base.host != null &&
                target.scheme.equals(base.scheme, ignoreCase = true) &&
                target.host.equals(base.host, ignoreCase = true)
    }

    override fun onBackPressed() {
        //Handle Back Button
        if (mainWebView.canGoBack()) {
            mainWebView.goBack()
        } else {
            //혹은 App을 종료할 것이라면
            backPressCloseHandler.onBackPressed()
        }
    }

    // 서버의 앱 버전과 비교하여 다르면 스토어 이동을 안내하는 함수
    fun checkAppVersion() {
        // Asks the server for the current Android version through the Retrofit client from
        // MintClient.
        val mintAPI: MintAPI = MintClient.getInstance().create(MintAPI::class.java)
        // The call runs asynchronously, and Retrofit on Android delivers the callbacks on the main
        // thread, so building a dialog inside them is allowed.
        mintAPI.getMintVersion("android").enqueue(object : Callback<MintResponse.GetMintVersionData?> {
            override fun onResponse(
                call: Call<MintResponse.GetMintVersionData?>,
                response: Response<MintResponse.GetMintVersionData?>
            ) {
                val data = response.body()
                Log.d("getMintVersion", "success: " + versionCode + " / " + data?.data?.version)
                // The dialog appears only when the body carries a version and its string form
                // differs from versionCode. A missing body or version shows nothing.
                if (data?.data?.version != null && versionCode.toString() != data.data.version.toString()) {
                    val builder = AlertDialog.Builder(this@MainActivity)
                    builder.setTitle("업데이트 알림")
                    builder.setMessage("새로운 버전이 출시되었습니다. 업데이트 후 이용해 주시기 바랍니다.")
                    builder.setPositiveButton(
                        "스토어로 이동하기"
                    ) { dialogInterface, i ->
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            // Opens this app's store listing through the market scheme.
                            intent.data = Uri.parse("market://details?id=com.sysalix.story")
                            // If no app handles the market URI, the exception is swallowed and the
                            // dialog just closes.
                            try {
                                this@MainActivity.startActivity(intent)
                            } catch (act: ActivityNotFoundException) {
                            }
                        }
                    }
                    builder.show()
                }
            }

            // A network failure is only logged, and the app keeps running on the current version.
            override fun onFailure(call: Call<MintResponse.GetMintVersionData?>, t: Throwable) {
                Log.d("getMintVersion", "fail: $t")
            }
        })
    }

    /**
     * 앱에서 처리되어야 할 외부 URL인지 확인하여, 맞다면 알맞게 처리 해 주는 함수입니다.
     */
    private fun url_scheme_intent(view: WebView, url: String): Boolean {
        // Returns true when the link was handed to another app, so the WebView does not load it.
        // It returns false when parsing or launching fails, and shouldOverrideUrlLoading then
        // passes that false on, letting the WebView try the URL itself.
        Log.d("url_scheme_intent", "[PayDemoActivity] called__test - url=[$url]")
        if (url.startsWith("intent")) {
            val intent: Intent
            try {
                // 스키마가 인텐트일경우 인텐트 정보를 뽑는다.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } catch (e: URISyntaxException) {
                Log.d("url_scheme_intent", "[PayDemoActivity] URISyntaxException=[" + e.message + "]")
                // An "intent" URL that cannot be parsed yields false, so the WebView attempts to
                // load it as is.
                return false
            }
            // No installed activity matches the parsed intent.
            if (packageManager.resolveActivity(intent, 0) == null) {
                // 실행될 앱이 없으면
                val packageName = intent.getPackage()
                if (packageName != null) {
                    // 구글 마켓으로 이동한다.
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=pname:$packageName")
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        Log.d("url_scheme_intent", "[PayDemoActivity] ActivityNotFoundException=[" + e.message + "]")
                    }
                    // Returns true even if the store launch failed, so the WebView still skips the
                    // URL.
                    return true
                }
            }
            // 인텐트의 데이터 URI로 외부 앱을 실행한다.
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(intent.dataString))
            // The intent resolves, or names no package, so the intent's data URI is opened with a
            // plain VIEW intent instead of the parsed intent itself.
            try {
                startActivity(i)
            } catch (e: ActivityNotFoundException) {
                Log.d(
                    "url_scheme_intent",
                    "[PayDemoActivity] ActivityNotFoundException=[" + e.message + "]"
                )
                // A failed launch returns false, so the WebView falls back to loading the original
                // URL.
                return false
            }
        } else {
            try {
                // Any other scheme is handed to whatever app registers for it.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (err: Exception) {
                // When no app accepts the URI, a toast asks the user to install one, and the
                // method still returns true.
                Toast.makeText(this, "해당 어플을 설치해 주세요.", Toast.LENGTH_LONG).show()
            }
        }
        return true
    }

    fun checkOverlayPermission() {
        // Below Android M there is no runtime overlay permission, so nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("알림")
                builder.setMessage("앱을 이용하기 위해서는 필수적으로 다른 앱 위에 표시 권한이 있어야 합니다.")
                builder.setPositiveButton(
                    "권한 설정하기"
                ) { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The settings screen result comes back to onActivityResult under 7777,
                        // which checks again.
                        startActivityForResult(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:$packageName")
                            ), 7777
                        )
                    }
                }
                // The dialog cannot be dismissed, so its button is the only way forward; together
                // with the 7777 branch this prompts again until the permission is granted.
                builder.setCancelable(false)
                builder.show()
            }
        }
    }

    fun checkAudioPermission() {
        // Both permissions are requested together if either one is missing; when both are granted
        // nothing happens.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.MODIFY_AUDIO_SETTINGS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val permissions = arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS
            )
            // The answer arrives in onRequestPermissionsResult under request code 7778.
            ActivityCompat.requestPermissions(this, permissions, 7778)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A local copy lets the null check smart-cast, since the field is mutable.
        val request = mPermissionRequest
        if (requestCode == 7778 && request != null) {
            // Only the first result, RECORD_AUDIO, decides. An empty array, as from a cancelled
            // dialog, denies the web request.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) request.grant(request.resources) else request.deny()
            // Cleared so a later permission result cannot grant or deny the same web request
            // twice.
            mPermissionRequest = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(
            "onActivityResult",
            """requestCode=$requestCode
resultCode=$resultCode
data=$data
"""
        )
        when (requestCode) {
            // 구글 로그인
            9999 -> {
                // Reads the Google sign-in result out of the returned intent.
                val signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
                if (signInResult!!.isSuccess) {
                    // 로그인 성공
                    val acct = signInResult.getSignInAccount()
                    val social_id = acct!!.id!!
                    val social_email = signInResult.getSignInAccount()?.email
                    Log.d(
                        "GoogleLogin",
                        """social_id=$social_id
social_email=$social_email
social_gubun=google
"""
                    )
                    // Builds a form-encoded body with the account id, the fixed login type and the
                    // URL-encoded email; a missing email is sent as an empty value.
                    val bodyPost = ("social_id=" + social_id
                            + "&regi_gubun=google"
                            + "&social_email=" + URLEncoder.encode(social_email ?: "", "UTF-8"))
                    val postUrl: String = this.getString(R.string.web_service_domain) + this.getString(R.string.web_sns_login_callback_url)
                    // postUrl sends the body as a POST to the login callback page, so the server
                    // finishes the login inside the WebView session.
                    mainWebView.postUrl(postUrl, bodyPost.toByteArray())

                    // 로그아웃 처리
                    googleLoginHandler.logout()
                } else {
                    // 로그인 실패
                    Log.e("GoogleLogin", "login fail cause=" + signInResult)
                }
            }
            // 페이스북 로그인
            64206 -> {
                val callbackManager = facebookLoginHandler.getCallbackManager()
                // Forwards the result to the Facebook handler's callback manager, if it has one.
                callbackManager?.onActivityResult(requestCode, resultCode, data)
            }
            8888 -> {
                if (resultCode == RESULT_OK) {
                    // With no pending file callback, there is nothing to deliver.
                    if (mFilePathCallback == null) {
                        super.onActivityResult(requestCode, resultCode, data)
                        return
                    }
                    var results: Uri?
                    // Check that the response is a good one
                    if (data == null || TextUtils.isEmpty(data.dataString)) {
                        // If there is not data, then we may have taken a photo
                        if (mCameraPhotoPath != null) {
                            // An empty result means the camera was used, so the photo path saved
                            // in onShowFileChooser becomes the answer.
                            results = Uri.parse(mCameraPhotoPath)
                        } else {
                            results = null
                        }
                    } else {
                        results = Uri.parse(data.dataString)
                    }
                    Log.d("onActivityResult", "resultPath : $results")
                    // Delivers a single-element array and clears the callback so the next chooser
                    // starts fresh.
                    mFilePathCallback!!.onReceiveValue(arrayOf(results!!))
                    mFilePathCallback = null
                } else {
                    // Cancelling delivers null, so the WebView is not left waiting on the callback
                    // and the page's file input works again.
                    if (mFilePathCallback != null) mFilePathCallback!!.onReceiveValue(null)
                    mFilePathCallback = null
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }
            1111 -> {
                // Restart sequence: closes all of this task's activities, starts a new
                // MainActivity, then ends the process.
                finishAffinity()
                startActivity(Intent(this, MainActivity::class.java))
                System.exit(0)
            }
            7777 -> {
                // If the user returns from settings without granting, the non-cancelable dialog
                // shows again.
                if (Settings.canDrawOverlays(this)) {
                    Log.d("TAG", "권한 설정됨")
                } else {
                    Log.d("TAG", "권한 거절됨")
                    checkOverlayPermission()
                }
            }
            7778 -> {
                if (Settings.canDrawOverlays(this)) {
                    Log.d("TAG", "권한 설정됨")
                } else {
                    Log.d("TAG", "권한 거절됨")
                }
            }
        }
    }

    inner class CustomWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Turns every navigation into a string and decides where it goes. Returning true means
            // the WebView does not load the URL itself; returning false lets it load the URL as
            // usual.
            val loadUrl = request?.url.toString()
            Log.e("lodaurl", loadUrl)
            // about:blank일 경우 그대로 둔다.
            if (loadUrl != "about:blank") {
                // http, https로 연결하는 일반적인 경우
                if (loadUrl.startsWith("http://") || loadUrl.startsWith("https://")) {
                    // 안드로이드 마켓으로 가는 케이스
                    if (loadUrl.contains("http://market.android.com") || loadUrl.contains("http://m.ahnlab.com/kr/site/download") || loadUrl.endsWith(
                            ".apk"
                        )
                    ) {
                        // Store pages, one fixed download site and any ".apk" link are passed to
                        // external apps instead of the WebView.
                        return url_scheme_intent(view!!, loadUrl)
                    }
                    // 서비스 도메인 밖의 링크는 브릿지(mint)가 없는 커스텀 탭으로 연다.
                    if (!isServiceUrl(loadUrl)) {
                        // Outside-domain http(s) links open in a custom tab, where the "mint"
                        // bridge is not present.
                        CustomTabsIntent.Builder().build().launchUrl(this@MainActivity, Uri.parse(loadUrl))
                        return true
                    }

                    // swipeRefresh 기능 돌아가게
                    swipeRefreshLayout.isRefreshing = true
                    // In-domain links are loaded here with the spinner shown, and the true
                    // returned below stops the WebView from loading them a second time.
                    view?.loadUrl(loadUrl)
                } else {
                    // mailto, tel, javascript, file 은 웹뷰에 맡기고, 그 외 스키마는 외부 앱으로 넘긴다.
                    if (loadUrl.startsWith("mailto:") || loadUrl.startsWith("tel:")
                        || loadUrl.startsWith("javascript:") || loadUrl.startsWith("file://")
                    ) {
                        // These schemes go back to the WebView with false, so it handles them
                        // itself.
                        return false
                    }
                    return url_scheme_intent(view!!, loadUrl)
                }
            }
            // Reached for about:blank, which is therefore never loaded, and for in-domain links
            // already loaded above.
            return true
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            // swipeRefresh 기능 멈추게하고 다시 사용 가능하게
            swipeRefreshLayout.isRefreshing = false
            // Swipe is re-enabled after every page, overriding any earlier
            // swipeRefreshLayout(false) call from the bridge.
            swipeRefreshLayout.isEnabled = true
        }
    }

    inner class CustomWebChromeClient : WebChromeClient() {
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {

            // Double check that we don't have any existing callbacks
            if (mFilePathCallback != null) {
                // An earlier chooser's callback is answered with null before being replaced, so it
                // is not left pending.
                mFilePathCallback!!.onReceiveValue(null)
            }
            mFilePathCallback = filePathCallback
            // The camera option is built only when some app can take a picture.
            var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (takePictureIntent!!.resolveActivity(packageManager) != null) {
                // Create the File where the photo should go
                var photoFile: File?
                try {
                    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                    val imageFileName = "JPEG_" + timeStamp + "_"
                    val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    // Creates an empty file in public Pictures, named "JPEG_", the timestamp, "_",
                    // random digits and ".jpg".
                    photoFile = File.createTempFile(imageFileName, ".jpg", storageDir)
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
                } catch (ex: IOException) {
                    photoFile = null
                    Log.e(javaClass.name, "Unable to create Image File", ex)
                }

                if (photoFile != null) {
                    // The "file:" form is kept for Uri.parse in onActivityResult, while the camera
                    // writes through a FileProvider content URI under the authority of the package
                    // name plus ".fileprovider".
                    mCameraPhotoPath = "file:" + photoFile.absolutePath
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this@MainActivity, "$packageName.fileprovider", photoFile))
                } else {
                    // If the file could not be created, the camera option is dropped and only the
                    // document picker is offered.
                    takePictureIntent = null
                }
            }
            val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
            contentSelectionIntent.setType("*/*")
            // The camera intent becomes the single extra chooser entry; without it the array is
            // empty.
            val intentArr: Array<Intent> = takePictureIntent?.let { arrayOf(it) } ?: arrayOf()
            val chooserIntent = Intent(Intent.ACTION_CHOOSER)
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "파일 선택")
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArr)
            // The selection comes back under request code 8888.
            startActivityForResult(chooserIntent, 8888)
            // Returning true tells the WebView the chooser is handled and that the callback will
            // be invoked later.
            return true
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onPermissionRequest(request: PermissionRequest?) {
            // 서비스 페이지의 요청만, 오디오 권한을 받은 뒤에 허용한다.
            if (request == null || !isServiceUrl(request.origin.toString())) {
                // Requests from other origins, or with no request at all, are denied immediately.
                request?.deny()
                return
            }
            // Stored before asking the user, so onRequestPermissionsResult can grant or deny it
            // once the answer arrives.
            mPermissionRequest = request
            checkAudioPermission()
            // If RECORD_AUDIO is already granted, the web request is granted at once and the
            // pending reference cleared; otherwise it waits for the 7778 result.
            if (ActivityCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                request.grant(request.resources)
                mPermissionRequest = null
            }
        }
    }

    // 다운로드 완료 및 알림 클릭 처리
    private val onDownloadComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Uses -1 when the broadcast carries no id.
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                if (downloadId == id) {
                    val query = DownloadManager.Query()
                    query.setFilterById(id)
                    val c = downloadManager.query(query)
                    // A download that is no longer in the manager yields no row, so the cursor is
                    // closed and nothing is shown.
                    if (!c.moveToFirst()) {
                        c.close()
                        return
                    }
                    val columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    val status = c.getInt(columnIndex)
                    c.close()
                    // Only success and failure are handled; any other status shows nothing.
                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            val mBuilder = AlertDialog.Builder(this@MainActivity)
                            mBuilder.setTitle("알림")
                            mBuilder.setMessage("다운로드가 완료되었습니다.\n" + mFileName + " 파일을 여시겠습니까?")
                            mBuilder.setPositiveButton(
                                "확인"
                            ) { dialog, which ->
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Gets a content URI for the finished file from the
                                    // DownloadManager, using the id matched above.
                                    val fileUri = downloadManager.getUriForDownloadedFile(id)
                                    val openFileIntent = Intent()
                                    openFileIntent.action = Intent.ACTION_VIEW
                                    // With a wildcard type, the chooser lists any app that accepts
                                    // the URI, and the read flag lets that app open it.
                                    openFileIntent.setDataAndType(fileUri, "*/*")
                                    openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    try {
                                        startActivity(
                                            Intent.createChooser(
                                                openFileIntent,
                                                "파일 탐색기를 선택해 주세요."
                                            )
                                        )
                                    } catch (e: Exception) {
                                        Log.e("Error", Log.getStackTraceString(e))
                                        Toast.makeText(
                                            this@MainActivity,
                                            "파일을 연결 할 수 있는 애플리케이션이 설치되어 있지 않습니다.",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                            mBuilder.setNegativeButton("취소", null)
                            mBuilder.show()
                        }
                        // A failed download shows only a short toast.
                        DownloadManager.STATUS_FAILED ->
                            Toast.makeText(
                                context,
                                "Download failed",
                                Toast.LENGTH_SHORT
                            ).show()
                    }
                }
            } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED == intent.action) {
                // Clicking the download notification shows only a toast.
                Toast.makeText(
                    context,
                    "Notification clicked",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Methods called from page JavaScript through "mint". The WebView runs them on a background
     * thread, so any work on views or handlers is posted with runOnUiThread.
     */
    inner class WebAppInterface {
        @JavascriptInterface
        fun swipeRefreshLayout(isEnabled: Boolean) {
            // Pages call this to turn pull-to-refresh on or off; onPageFinished turns it back on
            // after each load.
            Log.d("swipeRefreshLayout", isEnabled.toString())
            // true 일 경우 스와이프가 가능해진다.
            runOnUiThread { swipeRefreshLayout.isEnabled = isEnabled }
        }

        @JavascriptInterface
        fun naverLogin() {
            // Each login bridge only starts its handler on the main thread; results reach the page
            // through the handlers or through onActivityResult.
            runOnUiThread { naverLoginHandler.login() }
        }

        @JavascriptInterface
        fun appleLogin() {
            runOnUiThread { appleLoginHandler.login() }
        }

        /**
         * 구글 로그인 기능을 수행하는 함수입니다. 안드로이드의 로그인 인터페이스(웹뷰에 심어져있는)에서 이 함수를 호출 함으로서 구글 로그인 수행이 가능합니다.
         */
        @JavascriptInterface
        fun googleLogin() {
            runOnUiThread { googleLoginHandler.login() }
        }

        /**
         * 페이스북 로그인 기능을 수행하는 함수입니다. 안드로이드의 로그인 인터페이스(웹뷰에 심어져있는)에서 이 함수를 호출 함으로서 페이스북 로그인 수행이 가능합니다.
         */
        @JavascriptInterface
        fun facebookLogin() {
            runOnUiThread { facebookLoginHandler.login() }
        }

        /**
         * 카카오 로그인 기능을 수행하는 함수입니다. 안드로이드의 로그인 인터페이스(웹뷰에 심어져있는)에서 이 함수를 호출 함으로서 카카오 로그인 수행이 가능합니다.
         */
        @JavascriptInterface
        fun kakaoLogin() {
            runOnUiThread { kakaoLoginHandler.login() }
        }

        /**
         * FCM Token 발급
         */
        @JavascriptInterface
        fun getToken() {
            // Get token
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        // On failure the token is only logged, so the page's setToken is never
                        // called.
                        Log.d(
                            "FCM",
                            "Fetching FCM registration token failed",
                            task.exception
                        )
                        return@OnCompleteListener
                    }

                    // Get new FCM registration token
                    val token = task.result!!
                    Log.d("FCM", token)
                    // Play services task listeners run on the main thread by default, which
                    // evaluateJavascript requires. The token is inserted into a call to the page's
                    // setToken, and the returned value is ignored.
                    mainWebView.evaluateJavascript("javascript:setToken('$token')"
                    ) { s: String? -> }
                })
        }

        /**
         * 초대 URL을 커스텀 탭으로 연다.
         */
        @JavascriptInterface
        fun entryMEL(inviteURL: String) {
            // Opens the given invite URL in a custom tab, outside the WebView and without the
            // bridge.
            val uri = Uri.parse(inviteURL)
            val intent = CustomTabsIntent.Builder().build()
            intent.launchUrl(this@MainActivity, uri)
        }

        /**
         * 오디오 권한 받기
         */
        @JavascriptInterface
        fun audioPermission() {
            // Requests audio permission without a pending web request, so the later result only
            // changes the system permission.
            checkAudioPermission()
        }
    }
}
