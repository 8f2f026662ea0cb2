/*
 * Single-method callback that receives a checked state as a boolean.
 */
package dalnetia.hanbiro.activity.sharefolder.model;

public interface SetCheckBoxCheckListner {

	void onCheck( boolean cheked);
}
