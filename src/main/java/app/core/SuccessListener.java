/*
 * A single-method callback that passes one String result to its implementer.
 */
package app.core;

public interface SuccessListener
{
   void onSuccess(final String result);
}
