package tz.co.julio.replica

/** Where an upload stands, as UploadProgress reads it from its stage text. */
enum class TransferPhase { PREPARING, QUEUED, UPLOADING, WAITING_FOR_NETWORK, FINALIZING, COMPLETE, FAILED }
