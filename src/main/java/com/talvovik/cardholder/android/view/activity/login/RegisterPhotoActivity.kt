/*
 * Collects an optional profile photo as the last registration step, then creates the account on
 * the backend using the details passed in by earlier screens. A button click goes to
 * checkValidation, which either sends the request at once (the "whatsapp" method) or first
 * refreshes a Firebase ID token and stores it in firebaseIdToken. The request goes to one of two
 * endpoints, chosen by whether an invite code is cached, and both success paths cache the returned
 * token and user, then call checkCustomFields. That step opens CustomFieldsActivity or goes
 * straight to the completion screen, and both routes end in gotoCompleted.
 */
package com.talvovik.cardholder.android.view.activity.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.drjacky.imagepicker.ImagePicker
import com.github.drjacky.imagepicker.constant.ImageProvider
import com.google.firebase.auth.FirebaseAuth
import com.talvovik.cardholder.android.R
import com.talvovik.cardholder.android.common.cache.CachedData
import com.talvovik.cardholder.android.common.db.DBManager
import com.talvovik.cardholder.android.common.utils.DeviceUtil
import com.talvovik.cardholder.android.common.utils.ImageUtil
import com.talvovik.cardholder.android.common.utils.StringHelper
import com.talvovik.cardholder.android.controller.api.ApiClient
import com.talvovik.cardholder.android.model.ChipData
import com.talvovik.cardholder.android.model.UserResponse
import com.talvovik.cardholder.android.view.activity.base.BaseActivity
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterPhotoActivity : BaseActivity() {

    companion object {
        const val TAG = "RegisterPhotoActivity"
    }

    /**
     * Filled from intent extras in initVariable, and any extra that is absent stays null; the
     * request builders skip empty optional fields but always put phone and password.
     */
    private var phoneNumber: String? = null
    private var verificationMethod: String? = null
    private var firstName: String? = null
    private var lastName: String? = null
    private var gender: String? = null
    private  var email: String? = null
    private var password: String? = null
    /**
     * Stays an empty string on the "whatsapp" path and is replaced with a fresh Firebase token
     * only in checkFirebaseUser; both request methods send whatever value it holds.
     */
    private var firebaseIdToken: String? = ""

    /**
     * Null until the picker returns RESULT_OK, and while it is null the Continue button has no
     * effect.
     */
    private var avatarUri: Uri? = null

    private lateinit var imgAvatar: ImageView

    /**
     * Both launchers are registered from onCreate because registerForActivityResult must be called
     * before the activity is started.
     */
    private lateinit var customFieldResultLauncher : ActivityResultLauncher<Intent>
    private lateinit var imageSelectResultLauncher : ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_photo)

        initVariable()
        initUI()
    }

    private fun initVariable() {
        phoneNumber = intent.getStringExtra("phoneNumber")
        verificationMethod = intent.getStringExtra("verificationMethod")
        firstName = intent.getStringExtra("firstName")
        lastName = intent.getStringExtra("lastName")
        gender = intent.getStringExtra("gender")
        email = intent.getStringExtra("email")
        password = intent.getStringExtra("password")

        customFieldResultLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
        ) {
            // Any result from CustomFieldsActivity leads to the completion screen, whether it
            // returned OK or was cancelled.
            gotoCompleted()
        }

        imageSelectResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                // The picker returns the chosen, cropped image as the intent's data Uri.
                avatarUri = result.data?.data
                // Shows the chosen image cropped to a circle; the same Uri is read again later
                // when the request body is built.
                Glide.with(this).load(avatarUri).centerCrop().apply(RequestOptions.circleCropTransform()).into(imgAvatar)
            } else if (result.resultCode == ImagePicker.RESULT_ERROR) {
                // Image picker error result
                Toast.makeText(this, ImagePicker.getError(result.data), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun initUI() {
        setActionBar(findViewById<Toolbar>(R.id.toolbar), false, true) {
            finish()
        }

        imgAvatar = findViewById(R.id.img_avatar)

        // The activity itself is the listener, so these three clicks are routed through onClick
        // below.
        findViewById<View>(R.id.img_edit_avatar).setOnClickListener(this)
        findViewById<View>(R.id.btn_continue).setOnClickListener(this)
        findViewById<View>(R.id.btn_skip).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.img_edit_avatar -> {
                onPickImage()
            }
            R.id.btn_continue -> {
                checkValidation(true)
            }
            R.id.btn_skip -> {
                checkValidation(false)
            }
        }
    }

    private fun onPickImage() {
        // Lets the user choose camera or gallery, crop freely with an oval mask and cap the result
        // at 1080×1080; the dialog passes the resulting intent to imageSelectResultLauncher.
        ImagePicker.with(this)
            .provider(ImageProvider.BOTH)
            .crop()
            .cropOval()
            .cropFreeStyle()
            .maxResultSize(1080, 1080, false)
            .createIntentFromDialog {
                imageSelectResultLauncher.launch(it)
            }
    }

    /**
     * validate is true for Continue, where a photo is required, and false for Skip, where the
     * photo is sent empty.
     */
    private fun checkValidation(validate: Boolean) {
        DeviceUtil.closeKeyboard(this)

        // Continue without a chosen photo returns silently, and no message is shown.
        if (validate && avatarUri == null) return

        var photoBase64 = ImageUtil.getBase64FromImageUri(this, avatarUri)
        // On Skip the photo becomes an empty string, so the request body leaves out the "photo"
        // key.
        if (!validate) {
            photoBase64 = ""
        }

        // The "whatsapp" path skips Firebase and passes an empty verification method, leaving
        // firebaseIdToken as "".
        if (verificationMethod == "whatsapp") {
            // A non-empty cached invite code sends the request to the invite-code endpoint;
            // otherwise plain registration is used.
            val inviteCode = CachedData.getString("invited_user_code", "")

            if (StringHelper.isEmpty(inviteCode)) {
                uploadProfile("", photoBase64)
            } else {
                completeProfileWithCode(inviteCode, "", photoBase64)
            }
            return
        }

        checkFirebaseUser(photoBase64)

    }

    /**
     * Needs a Firebase user already signed in by an earlier step; if there is none, only a toast
     * is shown and no request is sent.
     */
    private fun checkFirebaseUser(photoBase64: String) {
        val mFirebaseAuth = FirebaseAuth.getInstance()
        val user = mFirebaseAuth.currentUser

        if (user == null) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            return
        }
        showProgressDialog(true)
        // Passing true forces a token refresh rather than returning a cached token, and the
        // progress dialog stays up until the task completes.
        user.getIdToken(true)
            .addOnCompleteListener { task ->
                showProgressDialog(false)
                if (task.isSuccessful) {
                    // Stored in the field so that uploadProfile and completeProfileWithCode can
                    // send it with the "FIREBASE" method.
                    firebaseIdToken = task.result.token

                    val inviteCode = CachedData.getString("invited_user_code", "")
                    if (StringHelper.isEmpty(inviteCode)) {
                        uploadProfile("FIREBASE", photoBase64)
                    } else {
                        completeProfileWithCode(inviteCode, "FIREBASE", photoBase64)
                    }
                } else {
                    Log.e(TAG, "getIdToken:failure", task.exception)

                    Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                }
            }
    }

    private fun uploadProfile(verificationMethod: String, photoBase64: String) {
        val postParam = JSONObject()
        try {
            // With org.json, putting a null value removes the key, so a missing phone or password
            // extra leaves that key out of the body.
            postParam.put("phone", phoneNumber)
            if (!StringHelper.isEmpty(firstName)) {
                postParam.put("first_name", firstName)
            }
            if (!StringHelper.isEmpty(lastName)) {
                postParam.put("last_name", lastName)
            }
            if (!StringHelper.isEmpty(gender)) {
                postParam.put("gender", gender)
            }
            if (!StringHelper.isEmpty(email)) {
                postParam.put("email", email)
            }
            postParam.put("password", password)

            if (!StringHelper.isEmpty(photoBase64)) {
                postParam.put("photo", photoBase64)
            }

        } catch (e: Exception) {
            showProgressDialog(false)
            e.printStackTrace()
        }

        showProgressDialog(true)

        val requestBody = postParam.toString().toRequestBody(ApiClient.MEDIA_TYPE)
        ApiClient.getApiNoneAuthService().registerUser(requestBody, verificationMethod, firebaseIdToken)
            .enqueue(object: Callback<UserResponse> {
                override fun onResponse(
                    call: Call<UserResponse>,
                    response: Response<UserResponse>
                ) {
                    showProgressDialog(false)
                    val profileResponse = response.body()

                    // Success needs an HTTP 2xx status, a parsed body and a non-null user; any
                    // other response shows the server's error text when an error body exists.
                    if (response.isSuccessful && profileResponse != null && profileResponse.user != null) {
                        // The token and user are cached before the local transactions are tagged
                        // with the new user id and ChipData restores its store.
                        CachedData.setString("token", profileResponse.token)

                        val user = profileResponse.user!!
                        CachedData.setUserInfo(user)

                        DBManager.getInstance().addUserIdToTransactions(user.id)

                        ChipData.getInstance().RestoreDB()

                        // Signs out of Firebase only after the backend accepted the registration;
                        // the invite-code path below does not sign out.
                        FirebaseAuth.getInstance().signOut()

                        checkCustomFields()
                    } else {
                        var message = getString(R.string.something_went_wrong)
                        if (response.errorBody() != null) {
                            message = ApiClient.getError(response.errorBody())
                        }

                        Toast.makeText(this@RegisterPhotoActivity, message, Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                    showProgressDialog(false)
                    // Covers network or parsing failures, where no response reached onResponse.
                    call.cancel()

                    val message = getString(R.string.something_went_wrong)
                    Toast.makeText(this@RegisterPhotoActivity, message, Toast.LENGTH_SHORT).show()
                }

            })
    }

    /**
     * Builds the same body as uploadProfile but calls the invite endpoint, also passing the invite
     * code and the cached event id.
     */
    private fun completeProfileWithCode(inviteCode: String, verificationMethod: String, photoBase64: String) {
        val postParam = JSONObject()
        try {
            postParam.put("phone", phoneNumber)
            if (!StringHelper.isEmpty(firstName)) {
                postParam.put("first_name", firstName)
            }
            if (!StringHelper.isEmpty(lastName)) {
                postParam.put("last_name", lastName)
            }
            if (!StringHelper.isEmpty(gender)) {
                postParam.put("gender", gender)
            }
            if (!StringHelper.isEmpty(email)) {
                postParam.put("email", email)
            }
            postParam.put("password", password)

            if (!StringHelper.isEmpty(photoBase64)) {
                postParam.put("photo", photoBase64)
            }
        } catch (e: Exception) {
            showProgressDialog(false)
            e.printStackTrace()
        }

        showProgressDialog(true)

        val requestBody = postParam.toString().toRequestBody(ApiClient.MEDIA_TYPE)
        // Defaults to 0 when no event id was cached.
        val eventId = CachedData.getInt("event_id", 0)
        ApiClient.getApiNoneAuthService().completeProfileWithCode(requestBody, inviteCode, eventId, verificationMethod, firebaseIdToken)
            .enqueue(object: Callback<UserResponse> {
                override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                    showProgressDialog(false)
                    val profileResponse = response.body()

                    if (response.isSuccessful && profileResponse != null && profileResponse.user != null) {
                        CachedData.setString("token", profileResponse.token)

                        val user = profileResponse.user!!
                        CachedData.setUserInfo(user)

                        DBManager.getInstance().addUserIdToTransactions(user.id)

                        ChipData.getInstance().RestoreDB()

                        // Clears the consumed code, so the next registration on this device uses
                        // the plain endpoint.
                        CachedData.setString("invited_user_code", "")

                        checkCustomFields()
                    } else {
                        var message = getString(R.string.something_went_wrong)
                        if (response.errorBody() != null) {
                            message = ApiClient.getError(response.errorBody())
                        }

                        Toast.makeText(this@RegisterPhotoActivity, message, Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                    showProgressDialog(false)
                    call.cancel()

                    val message = getString(R.string.something_went_wrong)
                    Toast.makeText(this@RegisterPhotoActivity, message, Toast.LENGTH_SHORT).show()
                }

            })
    }

    private fun gotoCompleted() {
        val intent = Intent(this, RegistrationCompleteActivity::class.java)
        // Together these flags start the completion screen in a fresh task and clear the back
        // stack, so Back cannot return to the registration screens.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK

        startActivity(intent)
        finish()
    }

    private fun checkCustomFields() {

        showProgressDialog(true)
        Thread {
            // Called on a worker thread, with every UI change posted through runOnUiThread; the
            // cached flag is read on that thread too.
            val bEventConnect = ApiClient.getEventConnection()
            val readCustomFields = CachedData.getBoolean("is_complete_info", false)

            runOnUiThread { showProgressDialog(false) }
            // For example, an event connection with is_complete_info unset leads to custom fields,
            // while no connection or a true flag goes straight to completion.
            if (bEventConnect && !readCustomFields) {
                runOnUiThread { gotoCustomFields() }
            } else {
                runOnUiThread { gotoCompleted() }
            }
        }.start()
    }

    private fun gotoCustomFields() {
        val intent = Intent(this, CustomFieldsActivity::class.java)

        // Its result comes back to customFieldResultLauncher, which then calls gotoCompleted.
        customFieldResultLauncher.launch(intent)
    }

}
