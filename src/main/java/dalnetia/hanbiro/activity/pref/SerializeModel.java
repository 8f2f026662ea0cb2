/*
 * Base type for model classes saved with Java serialization, with serialVersionUID fixed at 1.
 */
package dalnetia.hanbiro.activity.pref;

import java.io.Serializable;

public abstract class SerializeModel implements Serializable{
	
	private static final long serialVersionUID = 1L;

}
