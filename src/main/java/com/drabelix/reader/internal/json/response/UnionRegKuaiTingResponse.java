/*
 * Holds the profile returned by the combined registration, a subset of the login response's fields
 * with no attention, book or fan counts and no follow flag. Gson fills the @Expose fields, and the
 * getters and setters pass values through without defaults or checks.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

/**
 * 快听整合注册
 */
public class UnionRegKuaiTingResponse extends JsonResponse {
	/**
	 * Contributions and experience are strings too, so any arithmetic needs parsing first.
	 */
	@Expose
	private String contributions; // 贡献
	@Expose
	private String experience; // 经验
	@Expose
	private String image; // 头像
	@Expose
	private String nickname;
	@Expose
	private String personalizedsignature; // 个性签名
	/**
	 * Null when the JSON lacks it; there is no "0" substitute as in KtUserInfoResponse.
	 */
	@Expose
	private String reviewcount; // 评论数
	@Expose
	private String uid;
	@Expose
	private String username; // 用户名

	public String getContributions() {
		return contributions;
	}

	public String getExperience() {
		return experience;
	}

	public String getImage() {
		return image;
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

	public void setContributions(String contributions) {
		this.contributions = contributions;
	}

	public void setExperience(String experience) {
		this.experience = experience;
	}

	public void setImage(String image) {
		this.image = image;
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
