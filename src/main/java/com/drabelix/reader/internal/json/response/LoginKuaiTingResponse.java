/*
 * Holds the user fields returned by the combined login, the same profile strings as
 * KtUserInfoResponse, again filled by Gson through @Expose. None of its getters substitutes a
 * default, so attentioncount, bookscount and fanscount come back null when the JSON omits them,
 * and callers must check before parsing.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

/**
 * 快听整合登录
 */
public class LoginKuaiTingResponse extends JsonResponse {
	/**
	 * Counts arrive as strings, not numbers, so "12" stays "12"; any arithmetic needs parsing by
	 * the caller.
	 */
	@Expose
	private String attentioncount; // 关注数
	@Expose
	private String bookscount; // 书籍数
	@Expose
	private String contributions; // 贡献
	@Expose
	private String experience; // 经验
	@Expose
	private String fanscount; // 粉丝数
	@Expose
	private String image; // 头像
	/**
	 * The follow flag stays the raw JSON string, with no conversion to a boolean.
	 */
	@Expose
	private String isattention; // 是否关注
	@Expose
	private String nickname;
	@Expose
	private String personalizedsignature; // 个性签名
	@Expose
	private String reviewcount; // 评论数
	@Expose
	private String uid;
	@Expose
	private String username; // 用户名

	/**
	 * Returns the field as stored, so null when the JSON had no attentioncount, where
	 * KtUserInfoResponse's getter would return "0".
	 */
	public String getAttentioncount() {
		return attentioncount;
	}

	public String getBookscount() {
		return bookscount;
	}

	public String getContributions() {
		return contributions;
	}

	public String getExperience() {
		return experience;
	}

	public String getFanscount() {
		return fanscount;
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
