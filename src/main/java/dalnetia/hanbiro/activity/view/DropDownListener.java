/*
 * Single-method callback that hands its implementer an int position.
 */
package dalnetia.hanbiro.activity.view;

public interface DropDownListener {
	public void onDropDownListener(int position);
}
