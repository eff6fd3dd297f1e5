/*
 * Holds one page of users parsed from JSON: a userlist of the nested UserInfo type plus a nextpage
 * string, on top of JsonResponse. UserInfo keeps a short profile for each user (image, follow
 * flag, nickname, signature and uid) as plain strings filled by Gson through @Expose.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

import java.util.List;

public class UserListResponse extends JsonResponse {
	@Expose
	private String nextpage;
	@Expose
	private List<UserInfo> userlist;

	public String getNextpage() {
		return nextpage;
	}

	public List<UserInfo> getUserlist() {
		return userlist;
	}

	public void setNextpage(String nextpage) {
		this.nextpage = nextpage;
	}

	public void setUserlist(List<UserInfo> userlist) {
		this.userlist = userlist;
	}

	/**
	 * Static, so each entry is built without an enclosing UserListResponse instance; it does not
	 * extend JsonResponse, so an entry holds only these five fields.
	 */
	public static class UserInfo {

		@Expose
		private String image;
		/**
		 * Stays the raw string the JSON sends, with no boolean conversion.
		 */
		@Expose
		private String isattention;
		@Expose
		private String nickname;
		@Expose
		private String personalizedsignature;
		@Expose
		private String uid;

		public String getImage() {
			return image;
		}

		public String getIsattention() {
			return isattention;
		}

		public String getNickname() {
			return nickname;
		}

		public String getPersonalizedsignature() {
			return personalizedsignature;
		}

		public String getUid() {
			return uid;
		}

		public void setImage(String image) {
			this.image = image;
		}

		public void setIsattention(String isattention) {
			this.isattention = isattention;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public void setPersonalizedsignature(String personalizedsignature) {
			this.personalizedsignature = personalizedsignature;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

	}

}
