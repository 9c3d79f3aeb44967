/* Stand-in for libpipes, which ProcessingService loads but never calls: an empty library. */
