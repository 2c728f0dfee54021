/*
 * Dispatch exception variant whose toString shows only its own label and the message, leaving out
 * the cause.
 */
package com.syratec.outboundemail.exception;

public class ACDispatchException
extends DispatchException {

	private static final long serialVersionUID = 1482270785559793300L;

public ACDispatchException(String messageTitle, Throwable ex) {
  super(messageTitle, ex);
}

 @Override
  public String toString() {
  StringBuilder  buf = new StringBuilder("ACDispatchException[");

  // With a null message, the output is just "ACDispatchException[]".
  if (this.getMessage() != null)
   buf.append(" exception:").append(this.getMessage());

  buf.append("]");

  return (buf.toString());
 }

}
