/* The pages need no library code; this file is kept for the pages that load it. */
