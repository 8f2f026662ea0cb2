/*
 * Pairs a permission code with its display title and a mutable checked flag.
 */
package dalnetia.hanbiro.activity.sharefolder.model;

public class PermissionItem {
	public String permission, title;
	public boolean isCheck;

	public PermissionItem(String permission, String title, boolean isCheck) {
		this.permission = permission;
		this.title = title;
		this.isCheck = isCheck;
	}

}
