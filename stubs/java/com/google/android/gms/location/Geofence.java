package com.google.android.gms.location;

/**
 * Stand-in for Google Play services: a circular region whose transitions Location Services
 * reports under its request id.
 */
public interface Geofence {

	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;

	long NEVER_EXPIRE = -1L;

	String getRequestId();

	/**
	 * Builds a Geofence; like Google Play services, build() insists on a request id, a region,
	 * transition types and an expiration.
	 */
	final class Builder {

		private String requestId = null;
		private boolean regionSet = false;
		private double latitude;
		private double longitude;
		private float radius;
		private int transitionTypes = 0;
		private Long expirationDuration = null;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			this.regionSet = true;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		/**
		 * Milliseconds from registration, or NEVER_EXPIRE.
		 */
		public Builder setExpirationDuration(long durationMillis) {
			this.expirationDuration = durationMillis;
			return this;
		}

		public Geofence build() {
			if (requestId == null)
				throw new IllegalArgumentException("Request ID not set.");
			if (!regionSet)
				throw new IllegalArgumentException("Geofence region not set.");
			if (transitionTypes == 0)
				throw new IllegalArgumentException("Transition types not set.");
			if (expirationDuration == null)
				throw new IllegalArgumentException("Expiration not set.");
			return new CircularGeofence(requestId, latitude, longitude, radius, transitionTypes, expirationDuration);
		}
	}
}
