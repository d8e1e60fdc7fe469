/* Stand-in for the Facebook SDK (a sign-in service that can't be reached here): a game request. */
package com.facebook.share.model;

public class GameRequestContent {

  public enum Filters {
    APP_USERS,
    APP_NON_USERS,
  }

  private final String data;
  private final String message;
  private final String title;
  private final String to;
  private final Filters filters;

  private GameRequestContent(Builder builder) {
    data = builder.data;
    message = builder.message;
    title = builder.title;
    to = builder.to;
    filters = builder.filters;
  }

  public String getData() {
    return data;
  }

  public String getMessage() {
    return message;
  }

  public String getTitle() {
    return title;
  }

  /** Recipient ids joined with commas, or null when the request goes to a filter. */
  public String getTo() {
    return to;
  }

  public Filters getFilters() {
    return filters;
  }

  public static class Builder {
    private String data;
    private String message;
    private String title;
    private String to;
    private Filters filters;

    public Builder setData(String data) {
      this.data = data;
      return this;
    }

    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }

    public Builder setTo(String to) {
      this.to = to;
      return this;
    }

    public Builder setFilters(Filters filters) {
      this.filters = filters;
      return this;
    }

    public GameRequestContent build() {
      return new GameRequestContent(this);
    }
  }
}
