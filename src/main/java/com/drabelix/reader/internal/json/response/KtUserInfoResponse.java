/*
 * Holds a user's profile as JSON strings: counts, contributions, experience, image, follow flag,
 * nickname, signature, uid and username, all filled by Gson into @Expose fields. Three count
 * getters, for attention, books and fans, turn a null or empty value into "0", so callers can show
 * or parse them without a null check. Every other getter returns its field as stored, and the
 * setters store values without checks.
 */
package com.drabelix.reader.internal.json.response;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

/**
 * 用户信息
 * 
 */
public class KtUserInfoResponse extends JsonResponse {
	@Expose
	private String attentioncount; // 关注人数
	@Expose
	private String bookscount; // 书籍数量
	@Expose
	private String contributions; // 贡献
	@Expose
	private String experience;
	@Expose
	private String fanscount; // 粉丝数
	@Expose
	private String image;
	/**
	 * Held as the raw JSON string; no conversion to a boolean is done here.
	 */
	@Expose
	private String isattention; // 是否关注
	@Expose
	private String nickname; // 昵称
	@Expose
	private String personalizedsignature; // 个性签名
	@Expose
	private String reviewcount; // 评论数
	@Expose
	private String uid;
	@Expose
	private String username;

	/**
	 * TextUtils.isEmpty is true for both null and "", so a missing or blank attentioncount reads
	 * back as "0"; a value such as "12" passes through unchanged.
	 */
	public String getAttentioncount() {
		return TextUtils.isEmpty(attentioncount) ? "0" : attentioncount;
	}

	/**
	 * Same fallback as getAttentioncount: null or "" becomes "0".
	 */
	public String getBookscount() {
		return TextUtils.isEmpty(bookscount) ? "0" : bookscount;
	}

	public String getContributions() {
		return contributions;
	}

	public String getExperience() {
		return experience;
	}

	/**
	 * Same fallback again: null or "" becomes "0".
	 */
	public String getFanscount() {
		return TextUtils.isEmpty(fanscount) ? "0" : fanscount;
	}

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

	/**
	 * Unlike the three count getters above, there is no "0" fallback, so this returns null when
	 * the JSON lacked the field.
	 */
	public String getReviewcount() {
		return reviewcount;
	}

	public String getUid() {
		return uid;
	}

	public String getUsername() {
		return username;
	}

	public void setAttentioncount(String attentioncount) {
		this.attentioncount = attentioncount;
	}

	public void setBookscount(String bookscount) {
		this.bookscount = bookscount;
	}

	public void setContributions(String contributions) {
		this.contributions = contributions;
	}

	public void setExperience(String experience) {
		this.experience = experience;
	}

	public void setFanscount(String fanscount) {
		this.fanscount = fanscount;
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

	public void setReviewcount(String reviewcount) {
		this.reviewcount = reviewcount;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
