// The workflow engine's part: asks whether a draft may move on and prints the answer.
import static doc_has_necessary_signatures.document_has_necessary_signatures

println document_has_necessary_signatures(args[0], args[1], args[2] as int, args[3], args[4])
