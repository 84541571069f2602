/*
 * Collects the profile details a newly verified phone user must supply, plus an optional avatar,
 * and registers the account with the backend. onCreate reads the intent extras and cached
 * visibility flags, then builds the form. Continue runs checkValidation, which either calls the
 * backend directly or first fetches a fresh Firebase ID token. The call goes to uploadProfile, or
 * to completeProfileWithCode when an invite code is cached. On success, both store the session and
 * user, then checkCustomFields routes to MainActivity or CustomFieldsActivity, and coming back
 * from custom fields always ends in MainActivity.
 */
package com.talvovik.cardholder.android.view.activity.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.result.ActivityResult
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
import com.talvovik.cardholder.android.view.activity.main.MainActivity

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each clickable view registers this activity as its listener, so onClick below dispatches on the
 * view id.
 */
class CompleteProfileActivity : BaseActivity() {
    private lateinit var edtFirstName: EditText
    private lateinit var edtLastName: EditText
    private lateinit var edtEmail: EditText
    private lateinit var edtPassword: EditText
    private lateinit var imgAvatar: ImageView
    private lateinit var layoutFullName: LinearLayout
    private lateinit var layoutEmail: LinearLayout

    /**
     * Both launchers are registered from onCreate via initVariable, as the Activity Result API
     * requires registration before the activity starts.
     */
    private lateinit var imageSelectResultLauncher: ActivityResultLauncher<Intent>
    private lateinit var customFieldResultLauncher: ActivityResultLauncher<Intent>

    /**
     * Both come from intent extras and stay null when the extra is absent; checkValidation
     * force-unwraps verificationMethod, so a missing extra throws there.
     */
    private var phoneNumber: String? = null
    private var verificationMethod: String? = null
    /**
     * These flags decide both whether the name and email rows are shown and whether they are
     * validated; with the default false they are hidden and skipped.
     */
    private var allowFullName = false
    private var allowEmail = false

    /**
     * Stays null until the picker returns RESULT_OK.
     */
    private var avatarUri: Uri? = null

    /**
     * Starts empty and is replaced only by the token fetch in checkFirebaseUser; the other path
     * sends whatever value the field holds at that point.
     */
    private var firebaseIdToken: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete_profile)

        initVariable()
        initUI()
    }

    private fun initVariable() {
        phoneNumber = intent.getStringExtra("phoneNumber")
        verificationMethod = intent.getStringExtra("verificationMethod")

        // Every result, including a cancel from CustomFieldsActivity, leads to MainActivity, so
        // the user never returns to this form.
        customFieldResultLauncher = registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult? -> this.gotoMain() }
        imageSelectResultLauncher = registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult? ->
            if (result!!.resultCode == RESULT_OK) {
                val intent = result.data
                // The picked and cropped image arrives as the result intent's data Uri; the
                // force-unwrap throws if RESULT_OK comes back without an intent.
                avatarUri = intent!!.data

                // The circle crop only affects the on-screen preview; avatarUri keeps the picker's
                // image for upload.
                Glide.with(this)
                    .load(avatarUri)
                    .centerCrop()
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgAvatar)
            } else if (result.resultCode == ImagePicker.RESULT_ERROR) {
                // Image picker reported an error
                Toast.makeText(this, ImagePicker.getError(result.data), Toast.LENGTH_SHORT)
                    .show()
            }
        }
        // Read once at creation, so a cache change while the screen is open has no effect until it
        // is recreated.
        allowFullName = CachedData.getBoolean("profile_full_name", false)
        allowEmail = CachedData.getBoolean("profile_email", false)
    }

    private fun initUI() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar's navigation action just finishes the activity without registering anything.
        setActionBar(toolbar, false, true) { finish() }

        imgAvatar = findViewById(R.id.img_avatar)
        layoutFullName = findViewById(R.id.layout_full_name)
        layoutEmail = findViewById(R.id.layout_email)

        // GONE also removes the row's space from the layout, not just its contents.
        layoutFullName.visibility = if (allowFullName) View.VISIBLE else View.GONE
        layoutEmail.visibility = if (allowEmail) View.VISIBLE else View.GONE

        edtFirstName = findViewById(R.id.edt_first_name)
        edtLastName = findViewById(R.id.edt_last_name)
        edtEmail = findViewById(R.id.edt_email)
        edtPassword = findViewById(R.id.edt_password)

        // Pre-fill the cached email if there is one
        val cachedEmail = CachedData.getString("email", "")
        // A cached email is copied in even when the email row is hidden, and it is still sent in
        // the request.
        if (!StringHelper.isEmpty(cachedEmail)) {
            edtEmail.setText(cachedEmail)
        }

        findViewById<View>(R.id.btn_continue).setOnClickListener(this)
        findViewById<View>(R.id.img_edit_avatar).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btn_continue) {
            checkValidation()
        } else if (v.id == R.id.img_edit_avatar) {
            onPickImage()
        }
    }

    private fun onPickImage() {
        // Offers camera or gallery, then an oval free-style crop with output bounded to 1080 by
        // 1080. The intent from the chooser dialog goes through imageSelectResultLauncher, so the
        // result lands in the callback set up in initVariable.
        ImagePicker.with(this)
            .provider(ImageProvider.BOTH)
            .crop()
            .cropOval()
            .cropFreeStyle()
            .maxResultSize(1080, 1080, false)
            .createIntentFromDialog { intent: Intent ->
                imageSelectResultLauncher.launch(
                    intent
                )
            }
    }

    private fun checkValidation() {
        // Closes the keyboard first so the error toasts and the progress dialog are not covered by
        // it.
        DeviceUtil.closeKeyboard(this)

        // Checks run in the order first name, last name, email, password, and stop at the first
        // failure, moving focus to that field. For example, with allowFullName true and an empty
        // last name, the error_input_fields toast is shown and the last name field is focused.
        // Hidden fields are still read and sent.
        val firstName = edtFirstName.getText().toString()
        if (allowFullName && StringHelper.isEmpty(firstName)) {
            Toast.makeText(
                this,
                this.getString(R.string.error_input_fields),
                Toast.LENGTH_SHORT
            ).show()
            edtFirstName.requestFocus()
            return
        }

        val lastName = edtLastName.getText().toString()
        if (allowFullName && StringHelper.isEmpty(lastName)) {
            Toast.makeText(
                this,
                this.getString(R.string.error_input_fields),
                Toast.LENGTH_SHORT
            ).show()
            edtLastName.requestFocus()
            return
        }

        val email = edtEmail.getText().toString()
        if (allowEmail && StringHelper.isEmpty(email)) {
            Toast.makeText(
                this,
                this.getString(R.string.error_input_fields),
                Toast.LENGTH_SHORT
            ).show()
            edtEmail.requestFocus()
            return
        } else if (allowEmail && !StringHelper.isValidEmail(email)) {
            Toast.makeText(
                this,
                this.getString(R.string.error_invalid_email),
                Toast.LENGTH_SHORT
            ).show()
            edtEmail.requestFocus()
            return
        }

        val password = edtPassword.getText().toString()
        // Password is required whatever the cached flags say.
        if (StringHelper.isEmpty(password)) {
            Toast.makeText(
                this,
                this.getString(R.string.error_input_fields),
                Toast.LENGTH_SHORT
            ).show()
            edtPassword.requestFocus()
            return
        }

        // The request builders add a "photo" key only when this result is not empty, so having no
        // avatar simply leaves the key out.
        val photo = ImageUtil.getBase64FromImageUri(this, avatarUri)

        // This one verification method skips Firebase entirely and sends an empty auth type; every
        // other method goes through checkFirebaseUser.
        if (verificationMethod!! == "whatsapp") {
            // A cached invite code selects the invite endpoint instead of plain registration.
            val inviteCode = CachedData.getString("invited_user_code", "")
            if (StringHelper.isEmpty(inviteCode)) {
                uploadProfile(firstName, lastName, email, password, "", photo)
            } else {
                completeProfileWithCode(firstName, lastName, email, password, inviteCode, "", photo)
            }
        } else {
            checkFirebaseUser(firstName, lastName, email, password, photo)
        }
    }

    private fun checkFirebaseUser(
        firstName: String?,
        lastName: String?,
        email: String?,
        password: String?,
        photo: String?
    ) {
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        // Without a signed-in Firebase user nothing is sent; the user only sees a generic error.
        if (firebaseUser == null) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
        } else {
            showProgressDialog(true)
            // Passing true forces a token refresh, so the backend receives a token that has not
            // expired.
            firebaseUser.getIdToken(true).addOnCompleteListener { task ->
                showProgressDialog(false)
                if (task.isSuccessful()) {
                    val token = task.result!!.token
                    // Stored in the field because both request methods read the token from there,
                    // not from a parameter.
                    firebaseIdToken = token

                    val inviteCode = CachedData.getString("invited_user_code", "")
                    if (StringHelper.isEmpty(inviteCode)) {
                        uploadProfile(
                            firstName,
                            lastName,
                            email,
                            password,
                            "FIREBASE",
                            photo
                        )
                    } else {
                        completeProfileWithCode(
                            firstName,
                            lastName,
                            email,
                            password,
                            inviteCode,
                            "FIREBASE",
                            photo
                        )
                    }
                } else {
                    // On failure the progress dialog is already hidden, and no request is made.
                    Log.e(
                        "CompleteProfileActivity",
                        "getIdToken:failure",
                        task.exception
                    )
                    Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    private fun uploadProfile(
        firstName: String?,
        lastName: String?,
        email: String?,
        password: String?,
        authType: String,
        photo: String?
    ) {
        val jsonObject = JSONObject()
        // Android's JSONObject drops a key when put is given a null value, so a missing phone
        // extra sends no "phone" key. If a put throws, the catch only logs, and the request still
        // goes out with the fields added so far.
        try {
            jsonObject.put("phone", phoneNumber)
            jsonObject.put("first_name", firstName)
            jsonObject.put("last_name", lastName)
            jsonObject.put("email", email)
            jsonObject.put("password", password)
            if (!StringHelper.isEmpty(photo)) {
                jsonObject.put("photo", photo)
            }
        } catch (e: Exception) {
            showProgressDialog(false)
            e.printStackTrace()
        }

        // Stays up until one of the callbacks hides it.
        showProgressDialog(true)

        val body = jsonObject.toString().toRequestBody(ApiClient.MEDIA_TYPE)
        // Uses the unauthenticated service, because the user has no backend token yet; the auth
        // type and Firebase token travel alongside the JSON body.
        ApiClient.getApiNoneAuthService().registerUser(body, authType, firebaseIdToken)
            .enqueue(object : Callback<UserResponse?> {
                override fun onResponse(
                    call: Call<UserResponse?>,
                    response: Response<UserResponse?>
                ) {
                    showProgressDialog(false)

                    val body = response.body()
                    // Success needs a 2xx status, a parsed body and a non-null user; anything else
                    // falls to the error toast.
                    if (response.isSuccessful && body != null && body.user != null) {
                        CachedData.setString("token", body.token)

                        val user = body.user
                        CachedData.setUserInfo(user)

                        // Tags locally stored transactions with the new user id before the chip
                        // data is restored.
                        DBManager.getInstance().addUserIdToTransactions(user.id)

                        ChipData.getInstance().RestoreDB()

                        // The Firebase session is dropped once the backend account exists; the
                        // invite-code path below does not sign out.
                        FirebaseAuth.getInstance().signOut()

                        checkCustomFields()
                    } else {
                        var errorMessage = getString(R.string.something_went_wrong)
                        // A server error body replaces the generic message with the text ApiClient
                        // extracts from it.
                        if (response.errorBody() != null) {
                            errorMessage = ApiClient.getError(response.errorBody())
                        }

                        Toast.makeText(this@CompleteProfileActivity, errorMessage, Toast.LENGTH_SHORT)
                            .show()
                    }
                }

                override fun onFailure(call: Call<UserResponse?>, t: Throwable) {
                    showProgressDialog(false)
                    call.cancel()

                    val errorMessage = getString(R.string.something_went_wrong)
                    Toast.makeText(this@CompleteProfileActivity, errorMessage, Toast.LENGTH_SHORT)
                        .show()
                }
            })
    }

    private fun completeProfileWithCode(
        firstName: String?,
        lastName: String?,
        email: String?,
        password: String?,
        inviteCode: String,
        authType: String,
        photo: String?
    ) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("phone", phoneNumber)
            jsonObject.put("first_name", firstName)
            jsonObject.put("last_name", lastName)
            jsonObject.put("email", email)
            jsonObject.put("password", password)
            if (!StringHelper.isEmpty(photo)) {
                jsonObject.put("photo", photo)
            }
        } catch (e: Exception) {
            showProgressDialog(false)
            e.printStackTrace()
        }

        showProgressDialog(true)

        val body = jsonObject.toString().toRequestBody(ApiClient.MEDIA_TYPE)
        // Falls back to 0 when no event id is cached.
        val eventId = CachedData.getInt("event_id", 0)
        ApiClient.getApiNoneAuthService()
            .completeProfileWithCode(body, inviteCode, eventId, authType, firebaseIdToken)
            .enqueue(object : Callback<UserResponse?> {
                override fun onResponse(call: Call<UserResponse?>, response: Response<UserResponse?>) {
                    showProgressDialog(false)

                    val responseBody = response.body()
                    if (response.isSuccessful && responseBody != null && responseBody.user != null) {
                        CachedData.setString("token", responseBody.token)

                        val user = responseBody.user
                        CachedData.setUserInfo(user)

                        DBManager.getInstance().addUserIdToTransactions(user.id)

                        ChipData.getInstance().RestoreDB()

                        // Clear invited user code after successful registration
                        CachedData.setString("invited_user_code", "")

                        checkCustomFields()
                    } else {
                        var errorMessage = getString(R.string.something_went_wrong)
                        if (response.errorBody() != null) {
                            errorMessage = ApiClient.getError(response.errorBody())
                        }
                        Toast.makeText(this@CompleteProfileActivity, errorMessage, Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<UserResponse?>, t: Throwable) {
                    showProgressDialog(false)
                    call.cancel()

                    val errorMessage = getString(R.string.something_went_wrong)
                    Toast.makeText(this@CompleteProfileActivity, errorMessage, Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun gotoMain() {
        val mainIntent = Intent(this, MainActivity::class.java)
        // The combined flags make MainActivity the root of a fresh task, so Back cannot return to
        // the login screens.
        mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(mainIntent)
        finish()
    }

    private fun checkCustomFields() {
        showProgressDialog(true)

        // Check the event connection off the main thread, then decide whether custom fields are required
        Thread {
            // Runs on a plain background thread because the call is blocking network work; every
            // UI change is posted back with runOnUiThread.
            val success = ApiClient.getEventConnection()

            // Read only after getEventConnection returns, so any value cached during that call is
            // seen here.
            val isCompleteInfo = CachedData.getBoolean("is_complete_info", false)

            runOnUiThread { showProgressDialog(false) }

            // Outcomes: a failed connection goes to main, a successful one with complete info goes
            // to main, and a successful one with incomplete info goes to custom fields.
            if (!success || isCompleteInfo) {
                runOnUiThread { gotoMain() }
            } else {
                runOnUiThread { gotoCustomFields() }
            }
        }.start()
    }

    private fun gotoCustomFields() {
        val intent = Intent(this, CustomFieldsActivity::class.java)
        // Whatever CustomFieldsActivity returns, it comes back through customFieldResultLauncher,
        // which then calls gotoMain.
        customFieldResultLauncher.launch(intent)
    }

    companion object {
        /**
         * Log tag for this class.
         */
        const val TAG = "CompleteProfileActivity"
    }
}
