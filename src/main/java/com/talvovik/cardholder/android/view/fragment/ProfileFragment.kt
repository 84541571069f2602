/*
 * Shows the signed-in user's cached profile, lets the user edit names, email, birthday and avatar,
 * and sends changes to the server, with logout and account deletion as well. onCreateView binds
 * the host activity, registers the image-picker launcher, binds the views and fills them from
 * CachedData, in that order. The edit/save button first unlocks the fields; a second press runs
 * onSave(false), which validates, posts JSON and, on success, caches the returned User and leaves
 * edit mode. A completed image pick stores avatarUri and calls onSave(true), which also attaches
 * the photo. isEditMode, avatarUri and calendar are shared across these paths.
 */
package com.talvovik.cardholder.android.view.fragment

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.drjacky.imagepicker.ImagePicker
import com.github.drjacky.imagepicker.constant.ImageProvider
import com.talvovik.cardholder.android.R
import com.talvovik.cardholder.android.common.cache.CachedData
import com.talvovik.cardholder.android.common.utils.DeviceUtil
import com.talvovik.cardholder.android.common.utils.DialogUtil
import com.talvovik.cardholder.android.common.utils.ImageUtil
import com.talvovik.cardholder.android.common.utils.StringHelper
import com.talvovik.cardholder.android.common.utils.TimeHelper
import com.talvovik.cardholder.android.controller.api.ApiClient
import com.talvovik.cardholder.android.model.ChipData
import com.talvovik.cardholder.android.model.User
import com.talvovik.cardholder.android.view.activity.main.MainActivity
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar

/**
 * The fragment is its own click listener, and onClick routes each tap by view id.
 */
class ProfileFragment : Fragment, View.OnClickListener {
    /**
     * Set only by a successful image pick, and read by onSave only when isSavePhoto is true, so a
     * text-only save never resends an earlier pick.
     */
    private var avatarUri: Uri? = null
    /**
     * False means view mode with the button reading edit; initUI resets it for each newly created
     * view.
     */
    private var isEditMode = false
    private lateinit var mainActivity: MainActivity
    private lateinit var imgAvatar: ImageView
    private lateinit var edtFirstName: EditText
    private lateinit var edtLastName: EditText
    private lateinit var edtEmail: EditText
    private lateinit var edtPhoneNumber: EditText
    private lateinit var txtBirthday: TextView
    private lateinit var imageSelectResultLauncher: ActivityResultLauncher<Intent>
    private lateinit var btnEditSave: Button
    /**
     * The date the birthday picker opens on. showData seeds it from the cached birthday, and each
     * picker selection overwrites its year, month and day. It is internal, so other code in the
     * module can reach it.
     */
    internal val calendar: Calendar = Calendar.getInstance()

    /**
     * Used when the system recreates the fragment; mainActivity stays unset until onCreateView
     * assigns it.
     */
    constructor() {}

    /**
     * Almost every method here uses mainActivity. An instance the system rebuilds through the
     * empty constructor gets it from its host in onCreateView.
     */
    @Suppress("unused")
    constructor(activity: MainActivity) {
        this.mainActivity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        // Assigned before the helpers run because the launcher callback and most handlers use it;
        // the cast throws if the host is any other activity.
        mainActivity = requireActivity() as MainActivity
        initVariable()
        // initUI must come before showData, which writes into the views initUI binds.
        initUI(view)
        showData()

        return view
    }

    private fun initVariable() {
        // RESULT_OK with data stores the URI, shows it circle-cropped at once, and uploads it. The
        // picker's error code shows its message. Any other result, such as a cancel, is ignored.
        imageSelectResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                    avatarUri = result.data?.data

                    Glide.with(this).load(avatarUri)
                        .centerCrop()
                        .apply(RequestOptions.circleCropTransform())
                        .into(imgAvatar)

                    // Uploads right away and sends the current text fields with the photo, so the
                    // same validation applies. Edit mode is not toggled on this path.
                    onSave(true)
                } else if (result.resultCode == ImagePicker.RESULT_ERROR) {
                    Toast.makeText(mainActivity, ImagePicker.getError(result.data), Toast.LENGTH_SHORT).show()
                }
            }
    }

    private fun initUI(view: View) {
        isEditMode = false

        imgAvatar = view.findViewById(R.id.img_avatar)
        val imgEditAvatar = view.findViewById<ImageView>(R.id.img_edit_avatar)

        edtFirstName = view.findViewById(R.id.edt_first_name)
        edtLastName = view.findViewById(R.id.edt_last_name)
        edtEmail = view.findViewById(R.id.edt_email)
        edtPhoneNumber = view.findViewById(R.id.edt_phone_number)
        txtBirthday = view.findViewById(R.id.txt_birthday)

        btnEditSave = view.findViewById(R.id.btn_edit_save)
        val btnLogout = view.findViewById<Button>(R.id.btn_logout)
        val btnDeleteAccount = view.findViewById<Button>(R.id.btn_delete_account)

        // Only these five views get the listener, which covers every id onClick checks.
        imgEditAvatar.setOnClickListener(this)
        txtBirthday.setOnClickListener(this)

        btnEditSave.setOnClickListener(this)
        btnLogout.setOnClickListener(this)
        btnDeleteAccount.setOnClickListener(this)
    }

    private fun showData() {
        // An empty cached photo shows the bundled placeholder; otherwise the cached value is
        // passed to Glide as the load source.
        val photo = CachedData.getString("photo", "")
        if (StringHelper.isEmpty(photo))
            imgAvatar.setImageResource(R.drawable.img_user_black)
        else
            Glide.with(this).load(photo)
                .centerCrop()
                .apply(RequestOptions.circleCropTransform())
                .into(imgAvatar)

        val birthday = CachedData.getString("birthday", "")

        edtFirstName.setText(CachedData.getString("first name", ""))
        edtLastName.setText(CachedData.getString("last name", ""))
        edtEmail.setText(CachedData.getString("email", ""))
        edtPhoneNumber.setText(CachedData.getString("phone number", ""))
        txtBirthday.text = birthday

        // Cập nhật lịch theo thông tin từ txt_birthday
        calendar.time = TimeHelper.getDateFromYYYYMMDD(birthday)
    }

    /**
     * Flips between viewing and editing by enabling or disabling the first name, last name and
     * email fields. Birthday taps are gated separately by the isEditMode check in showDatePicker.
     */
    private fun switchMode() {
        isEditMode = !isEditMode

        edtFirstName.isEnabled = isEditMode
        edtLastName.isEnabled = isEditMode
        edtEmail.isEnabled = isEditMode

        btnEditSave.setText(if (isEditMode) R.string.save else R.string.edit)
    }

    private fun showDatePicker() {
        // Taps on the birthday text do nothing outside edit mode.
        if (!isEditMode) return

        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so it is passed
        // through unchanged.
        val day = calendar[Calendar.DAY_OF_MONTH]
        val month = calendar[Calendar.MONTH]
        val year = calendar[Calendar.YEAR]

        val datePickerDialog = DatePickerDialog(mainActivity, { _, year, monthOfYear, dayOfMonth ->
                val dateString = "$year-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth)
                txtBirthday.text = dateString

                // Keeps calendar in step, so reopening the picker starts on the date just chosen.
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, monthOfYear)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            }, year, month, day)

        datePickerDialog.show()
    }

    private fun onPickImage() {
        // Offers both providers, applies a free-style oval crop and caps the result at 1080 by
        // 1080. The chooser hands the built intent to the launcher from initVariable, whose
        // callback does the rest.
        ImagePicker.with(mainActivity)
            .provider(ImageProvider.BOTH)
            .crop()
            .cropOval()
            .cropFreeStyle()
            .maxResultSize(1080, 1080, false)
            .createIntentFromDialog { imageSelectResultLauncher.launch(it) }
    }

    /**
     * Serves both text saves (false) and avatar uploads (true). It checks connectivity, then
     * validates first name, last name and email in that order, stopping at the first failure with
     * a toast and focus on that field. Only then does it show progress and enqueue the request;
     * every callback and the catch block hide the progress again.
     */
    private fun onSave(isSavePhoto: Boolean) {
        DeviceUtil.closeKeyboard(mainActivity)

        if (!DeviceUtil.isOnline(mainActivity)) {
            Toast.makeText(mainActivity, R.string.error_internet_connection, Toast.LENGTH_SHORT).show()
            return
        }

        try {
            val firstName = edtFirstName.text.toString()
            val lastName = edtLastName.text.toString()
            val email = edtEmail.text.toString()
            val birthday = txtBirthday.text.toString()
            // Gender is not editable here, so the cached value is resent, with Other when nothing
            // is cached.
            val gender = CachedData.getString("gender", "Other")

            if (StringHelper.isEmpty(firstName)) {
                Toast.makeText(
                    mainActivity,
                    getString(R.string.error_input_fields),
                    Toast.LENGTH_SHORT
                ).show()
                edtFirstName.requestFocus()
                return
            }

            if (StringHelper.isEmpty(lastName)) {
                Toast.makeText(
                    mainActivity,
                    getString(R.string.error_input_fields),
                    Toast.LENGTH_SHORT
                ).show()
                edtLastName.requestFocus()
                return
            }

            if (StringHelper.isEmpty(email)) {
                Toast.makeText(
                    mainActivity,
                    getString(R.string.error_input_fields),
                    Toast.LENGTH_SHORT
                ).show()
                edtEmail.requestFocus()
                return
            }

            if (!StringHelper.isValidEmail(email)) {
                Toast.makeText(
                    mainActivity,
                    getString(R.string.error_invalid_email),
                    Toast.LENGTH_SHORT
                ).show()
                edtEmail.requestFocus()
                return
            }

            mainActivity.showProgressDialog(true)

            // An empty birthday becomes null; otherwise the yyyy-MM-dd text is parsed and
            // converted to an ISO 8601 timestamp.
            val iso8601Date = if (StringHelper.isEmpty(birthday)) null else TimeHelper.getISO8601Timestamp(TimeHelper.getDateFromYYYYMMDD(birthday))

            // Also maps a cached empty string to Other.
            val finalGender = if (gender.isNotEmpty()) gender else "Other"

            val jsonBody = JSONObject()
            jsonBody.put("first_name", firstName)
            jsonBody.put("last_name", lastName)
            jsonBody.put("email", email)
            jsonBody.put("gender", finalGender)
            // org.json's put removes the key when the value is null, so an empty birthday leaves
            // the field out of the body.
            jsonBody.put("birthday", iso8601Date)

            if (isSavePhoto) {
                // The photo is sent as base64 read from avatarUri. It is added only when
                // non-empty, so a failed conversion still sends the other fields.
                val photo = ImageUtil.getBase64FromImageUri(mainActivity, avatarUri)

                if (!StringHelper.isEmpty(photo))
                    jsonBody.put("photo", photo)
            }

            val body = jsonBody.toString().toRequestBody(ApiClient.MEDIA_TYPE)
            ApiClient.getService().updateUser(body).enqueue(object : Callback<User> {
                override fun onResponse(call: Call<User>, response: Response<User>) {
                    mainActivity.showProgressDialog(false)

                    // On success the returned User replaces the cached profile and the activity
                    // refreshes. Only a text save leaves edit mode; an avatar upload keeps the
                    // current mode.
                    if (response.isSuccessful && response.body() != null) {
                        val updatedUser = response.body()
                        updatedUser?.let {
                            CachedData.setUserInfo(it)
                            mainActivity.updateView()

                            if (!isSavePhoto)
                                switchMode()
                        }
                    } else {
                        // The default message is replaced by the parsed error body when there is
                        // one. A 401 skips the toast and hands off to the activity's
                        // session-expired handling.
                        var errorMessage: String = mainActivity.getString(R.string.something_went_wrong)
                        if (response.errorBody() != null)
                            errorMessage = ApiClient.getError(response.errorBody())

                        when (response.code()) {
                            401 -> mainActivity.confirmSessionExpired()
                            else -> Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onFailure(call: Call<User>, tr: Throwable) {
                    mainActivity.showProgressDialog(false)
                    call.cancel()

                    val errorMessage = mainActivity.getString(R.string.something_went_wrong)
                    Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_SHORT).show()
                }
            })
        }
        catch (ex: Exception) {
            // Reached if building the request throws. Progress may already be showing at that
            // point, so it is hidden here too.
            mainActivity.showProgressDialog(false)
            ex.printStackTrace()
        }
    }

    /**
     * In view mode the button only unlocks the fields. In edit mode it saves, and switchMode runs
     * again only after the server accepts.
     */
    private fun onEditSave() {
        if (isEditMode)
            onSave(false)
        else
            switchMode()
    }

    private fun confirmLogout() {
        // Logout runs only from the dialog's confirm action.
        DialogUtil.ConfirmDialog(mainActivity,
            getString(R.string.msg_logout),
            { logout() },
            false
        )
    }

    /**
     * Clears the local session values and token, resets ChipData, then refreshes the activity and
     * switches to the account screen. It makes no server call and is also the success path of
     * deleteAccount.
     */
    private fun logout() {
        CachedData.setInt("user_id", 0)
        CachedData.setBoolean("user_logged_in", false)
        CachedData.setString("token", "")
        ChipData.getInstance().RestoreDB()
        mainActivity.updateView()
        mainActivity.replaceFragment(MainActivity.ACTIVE_VIEW.ACCOUNT)
    }

    override fun onClick(view: View) {
        val viewId = view.id
        if (viewId == R.id.img_edit_avatar) {
            onPickImage()
        }
        else if (viewId == R.id.txt_birthday) {
            showDatePicker()
        }
        else if (viewId == R.id.btn_edit_save) {
            onEditSave()
        }
        else if (viewId == R.id.btn_logout) {
            confirmLogout()
        }
        else if (viewId == R.id.btn_delete_account) {
            confirmDeleteAccount()
        }
    }

    private fun confirmDeleteAccount() {
        DialogUtil.ConfirmDialog(mainActivity,
            getString(R.string.warning_delete_account),
            { deleteAccount() },
            false
        )
    }

    /**
     * Same keyboard, offline and progress handling as onSave, but with no 401 case: any failure,
     * including an expired session, ends in a toast. Local data is cleared only after the server
     * reports success.
     */
    private fun deleteAccount() {
        DeviceUtil.closeKeyboard(mainActivity)

        if (!DeviceUtil.isOnline(mainActivity)) {
            Toast.makeText(mainActivity, R.string.error_internet_connection, Toast.LENGTH_SHORT).show()
            return
        }

        mainActivity.showProgressDialog(true)
        ApiClient.getService().deleteAccount().enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                mainActivity.showProgressDialog(false)

                if (response.isSuccessful)
                    logout()
                else {
                    var errorMessage = mainActivity.getString(R.string.something_went_wrong)
                    if (response.errorBody() != null)
                        errorMessage = ApiClient.getError(response.errorBody())

                    Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<String>, tr: Throwable) {
                mainActivity.showProgressDialog(false)
                call.cancel()

                val errorMessage = mainActivity.getString(R.string.something_went_wrong)
                Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_SHORT).show()
            }
        })
    }

    companion object {
        const val TAG: String = "ProfileFragment"
    }
}
