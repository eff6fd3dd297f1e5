/*
 * Lets the signed-in user change nickname, signature, password and portrait, and sends all changes
 * in one ModifyUserInfoRequest. A new portrait takes two activity results: the picked image URI is
 * passed to the crop screen, which writes into portraitFile, and only the crop result sets
 * portraitChanged so the file is uploaded. submit keeps the request it built in a field.
 * onAsyncTaskFinishSafely then copies the values that were actually sent into the locally stored
 * UserInfo before finishing as signed in.
 */
package com.drabelix.reader.internal.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanlemex.util.IOUtil;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.activity.MyCropImageActivity;
import com.drabelix.reader.internal.cropimage.CropImageActivity;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.ModifyUserInfoRequest;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Edits the signed-in user's nickname, signature, password and portrait (picked, then cropped by
 * MyCropImageActivity); on success (modifyuserinfo) the stored user takes the new values.
 */
public class ModifyUserInfoFragment extends AuthFragment implements View.OnClickListener {
	static final int REQUEST_PICK_IMAGE = 2001;
	static final int REQUEST_CROP_IMAGE = 2002;

	private View root;
	private ImageView portraitImage;
	/**
	 * A fixed path under the app's files directory; the crop output, the upload and the stored
	 * portrait URI after success all use it.
	 */
	private File portraitFile;
	/**
	 * Set only after the crop screen returns OK; until then submit sends no image.
	 */
	private boolean portraitChanged;
	/**
	 * Held so that the success handler stores exactly the values that were sent, not what the
	 * fields hold when the reply arrives.
	 */
	private ModifyUserInfoRequest request;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		root = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_modify_user_info"), container, false);
		setupActionBar(root, "修改个人资料");
		UserInfo user = UserInfo.readFromLocal(getActivity());
		portraitImage = (ImageView) root.findViewById(ResourceUtil.getId(getActivity(), "image_portrait"));
		// The default icon is set first and is replaced by the stored portrait URL when there is
		// one.
		portraitImage.setImageResource(ResourceUtil.getDrawableId(getActivity(), "icon_man"));
		if (!TextUtils.isEmpty(user.getImage())) {
			Picasso.with(getActivity()).load(user.getImage()).noPlaceholder().into(portraitImage);
		}
		((EditText) root.findViewById(ResourceUtil.getId(getActivity(), "editor_nickname"))).setText(user.getNickname());
		((EditText) root.findViewById(ResourceUtil.getId(getActivity(), "editor_sign"))).setText(user.getPersonalizedsignature());
		portraitFile = new File(getActivity().getFilesDir(), "portrait.png");
		portraitImage.setOnClickListener(this);
		root.findViewById(ResourceUtil.getId(getActivity(), "btn_submit")).setOnClickListener(this);
		return root;
	}

	@Override
	public void onClick(View v) {
		if (portraitImage == v) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			// Started through the activity so that SignActivity hands the result on unchanged.
			getActivity().startActivityForResult(intent, REQUEST_PICK_IMAGE);
		} else {
			submit();
		}
	}

	private void submit() {
		UserInfo user = UserInfo.readFromLocal(getActivity());
		// Only the nickname is trimmed and required; the signature is sent as typed, possibly
		// empty.
		String nickname = textOf(root, "editor_nickname").trim();
		String oldPassword = textOf(root, "editor_old_password");
		String newPassword = textOf(root, "editor_new_password");
		if (TextUtils.isEmpty(nickname)) {
			toast("请输入昵称");
			return;
		}
		request = new ModifyUserInfoRequest(getActivity());
		request.setUid(user.getUid());
		request.setUtype(user.getUtype());
		request.setNickname(nickname);
		request.setPersonalizedsignature(textOf(root, "editor_sign"));
		// Passwords are sent only when a new one is entered; an old password on its own is
		// ignored.
		if (!TextUtils.isEmpty(newPassword)) {
			request.setOldpassword(oldPassword);
			request.setNewpassword(newPassword);
		}
		if (portraitChanged) {
			try {
				// The cropped file is sent as Base64 without line breaks; if reading fails, submit
				// stops before any progress dialog or request.
				request.setImage(Base64.encodeToString(IOUtil.readBytesFromFile(portraitFile), Base64.NO_WRAP));
			} catch (Exception e) {
				toast("头像读取失败");
				return;
			}
		}
		showProgressDialog(getString(ResourceUtil.getStringId(getActivity(), "net_loading")));
		SimpleJsonTask.from(getActivity(), "modify", this).configAndExecute(request, JsonResponse.class);
	}

	@Override
	public void onAsyncTaskFinishSafely(String key, Object data) {
		// The stored user is updated only for a response that checkResponse accepts, and the
		// password only when a new one was sent.
		if (checkResponse((JsonResponse) data)) {
			UserInfo user = UserInfo.readFromLocal(getActivity());
			user.setNickname(request.getNickname()).setPersonalizedsignature(request.getPersonalizedsignature());
			if (!TextUtils.isEmpty(request.getNewpassword())) {
				user.setPassword(request.getNewpassword());
			}
			if (portraitChanged) {
				// The local file URI replaces the stored image, so later screens load the portrait
				// from the cropped file.
				user.setImage(Uri.fromFile(portraitFile).toString());
			}
			toast("修改成功");
			finishSignedIn(user);
		}
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results without data are ignored for both request codes.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		if (REQUEST_PICK_IMAGE == requestCode && data.getData() != null) {
			Intent intent = new Intent(getActivity(), MyCropImageActivity.class);
			intent.setData(data.getData());
			// The crop screen writes its output to portraitFile; the crop result is only checked
			// for OK and non-null data, and the image is then read back from that file.
			intent.putExtra(CropImageActivity.EXTRA_OUTPUT, portraitFile.getPath());
			getActivity().startActivityForResult(intent, REQUEST_CROP_IMAGE);
		} else if (REQUEST_CROP_IMAGE == requestCode) {
			portraitChanged = true;
			portraitImage.setImageBitmap(BitmapFactory.decodeFile(portraitFile.getPath()));
		}
	}
}
