Placeholder for the firmware file __sanhotest__.sh: no real firmware ships with this build.
