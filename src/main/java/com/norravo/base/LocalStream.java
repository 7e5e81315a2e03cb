/*
 * Local streams set their own id and must provide close.
 */
package com.norravo.base;

public abstract class LocalStream extends Stream
  implements Publishable {

  @Override
  public void setId(String streamId) {
    this.streamId = streamId;
  }

	public abstract void close();
	
}
