package ai.dalnorio.companion
