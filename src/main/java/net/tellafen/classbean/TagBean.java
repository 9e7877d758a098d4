/*
 * Plain data holder for one label tied to a mechanic id, with its name, support count and creation
 * time, all kept as strings.
 */
package net.tellafen.classbean;

public class TagBean {
	private String labelId,mechanicId,labelName,supportCount,createTime;

	public String getLabelId() {
		return labelId;
	}

	public void setLabelId(String labelId) {
		this.labelId = labelId;
	}

	public String getMechanicId() {
		return mechanicId;
	}

	public void setMechanicId(String mechanicId) {
		this.mechanicId = mechanicId;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public String getSupportCount() {
		return supportCount;
	}

	/**
	 * The count is stored as text, so any arithmetic on it needs parsing first; nothing here
	 * checks that it is numeric.
	 */
	public void setSupportCount(String supportCount) {
		this.supportCount = supportCount;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

}
